/*
 * Runs MainActivity under Robolectric and checks the main screen, the app list, taps, the menu,
 * dialogs and size formatting. Launcher.install sets up the apps, and Launcher.resume waits for
 * the list to load before anything is asserted. Robolectric resets its state between tests, so
 * each test starts with no apps installed, and the first-launch privacy notice can show. The Ads
 * stubs show interstitials as AlertDialogs with the message "Ad", which is how the tests see that
 * an ad was shown.
 */
package kr.or.pridazo.uninstaller4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Gives a real file whose size and modification time the list row must display.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stops at start, so that tests call Launcher.resume and get the progress wait and the layout
	 * before rows are read.
	 */
	private static ActivityController<MainActivity> build() {
		return Robolectric.buildActivity(MainActivity.class).create().start();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View screen(MainActivity activity) {
		return activity.getWindow().getDecorView();
	}

	private static String dialogText(AlertDialog dialog) {
		// Both the privacy notice and the info dialog are read through the view with id
		// R.id.menu_info in the dialog's window.
		return text(dialog.getWindow().getDecorView(), R.id.menu_info);
	}

	/**
	 * Runs the tasks already posted to the main looper, such as the stub interstitial's onAdLoaded
	 * callback.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainScreenShowsVersionTotalStorageAndBanner() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = build();
		View screen = screen(Launcher.resume(controller));
		idle();

		// The clock reads like "2020-03-04(Wed) 12:00:00 PM": a date, a day name in brackets, a
		// time with a one- or two-digit hour, then a word.
		assertTrue(text(screen, R.id.main_tv_top).matches(
				"\\d{4}-\\d\\d-\\d\\d\\(\\w+\\) \\d{1,2}:\\d\\d:\\d\\d \\w+"));
		assertEquals("Uninstaller4me [ V. 1.0 ]", text(screen, R.id.main_tv_version));
		// This test installs no apps, so the count is zero.
		assertEquals("Total: 0", text(screen, R.id.main_tv_total));
		assertTrue(text(screen, R.id.main_tv_internal_mem).matches(
				"Internal >> [\\d.]+[KMG]?B/[\\d.]+[KMG]?B"));
		assertTrue(text(screen, R.id.main_tv_internal_mem_remain).startsWith("Remain: "));
		assertTrue(text(screen, R.id.main_tv_external_mem).startsWith("External >> "));
		assertTrue(text(screen, R.id.main_tv_external_mem_remain).startsWith("Remain: "));
		assertTrue(((ViewGroup) screen.findViewById(R.id.banner_main))
				.getChildAt(0) instanceof AdView);

		// After destroy the clock must stop: its text is cleared, 1.5 seconds pass and queued
		// tasks run, and the text must still be empty.
		controller.pause().stop().destroy();
		TextView clock = (TextView) screen.findViewById(R.id.main_tv_top);
		clock.setText("");
		Thread.sleep(1500);
		idle();
		assertEquals("", clock.getText().toString());

		// With the card removed, a new activity shows "SDcard None" instead of sizes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("SDcard None",
				text(screen(Launcher.resume(build())), R.id.main_tv_external_mem));
	}

	@Test
	public void listLeavesOutSystemAppsAndItselfAndSortsRowsByLabel() throws Exception {
		File apk = folder.newFile("notes.apk");
		RandomAccessFile f = new RandomAccessFile(apk, "rw");
		// 3*1024*1024/2 = 1572864 bytes, which must display as 1.5MB; the file's date is also set,
		// so the row's date is known.
		f.setLength(3 * 1024 * 1024 / 2);
		f.close();
		Calendar date = Calendar.getInstance();
		date.set(2020, Calendar.MARCH, 4, 12, 0);
		apk.setLastModified(date.getTimeInMillis());
		// The apps are installed out of label order, and the system app has a label that would
		// sort first, so the assertions test both the filter and the sort; the total of 3 leaves
		// out the system app.
		Launcher.install("com.example.zeta", "zeta", "3.0", "/sdcard/zeta.apk", false);
		Launcher.install("com.example.system", "Aardvark", "1.0", "/system/app/a.apk", true);
		Launcher.install("com.example.notes", "Notes", "2.1", apk.getPath(), false);
		Launcher.install("com.example.beta", "beta", "1.5", "/mnt/sdcard/beta.apk", false);
		// Replaces beta's bitmap with an AdaptiveIconDrawable; the row must still show a drawable
		// for that kind of icon.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addDrawableResolution(
				"com.example.beta", Launcher.ICON_ID, new AdaptiveIconDrawable(
						new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));

		MainActivity activity = Launcher.resume(build());
		ListView list = (ListView) activity.findViewById(R.id.main_lv_apps);

		assertEquals("Total: 3", text(screen(activity), R.id.main_tv_total));
		// The sort ignores letter case: in plain string order "Notes" would come before "beta",
		// since 'N' sorts before 'b'.
		assertEquals("beta", text(list.getChildAt(0), R.id.app_title));
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.app_image)).getDrawable());
		assertEquals("Notes", text(list.getChildAt(1), R.id.app_title));
		assertEquals("zeta", text(list.getChildAt(2), R.id.app_title));
		View notes = list.getChildAt(1);
		assertEquals("V. 2.1", text(notes, R.id.app_version));
		assertEquals("2020-03-04", text(notes, R.id.app_date));
		// The temp-folder file shows a white [Phone], and paths under /sdcard or /mnt/sdcard show
		// a yellow [SDcard].
		assertEquals("[Phone]", text(notes, R.id.app_location));
		assertEquals(Color.WHITE,
				((TextView) notes.findViewById(R.id.app_location)).getCurrentTextColor());
		assertEquals("1.5MB", text(notes, R.id.app_size));
		TextView sdcard = (TextView) list.getChildAt(0).findViewById(R.id.app_location);
		assertEquals("[SDcard]", sdcard.getText().toString());
		assertEquals(Color.YELLOW, sdcard.getCurrentTextColor());
		assertEquals("[SDcard]", text(list.getChildAt(2), R.id.app_location));
	}

	@Test
	public void tapOpensDetailsScreenAndShowsInterstitialOnceADayAndKeepsScroll()
			throws Exception {
		// Installs twenty apps, App 10 to App 29, so the list runs past one screen and can scroll.
		for (int i = 10; i < 30; i++) {
			Launcher.install("com.example.app" + i, "App " + i, "1.0", "pom.xml", false);
		}
		ActivityController<MainActivity> controller = build();
		MainActivity activity = Launcher.resume(controller);
		ListView list = (ListView) activity.findViewById(R.id.main_lv_apps);
		// After the next layout, row 8 is the first child, so getChildAt(0) is App 18, since the
		// two-digit labels sort in numeric order.
		list.setSelection(8);
		Launcher.layOut(activity);

		list.performItemClick(list.getChildAt(0), 8, 8);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.app18", details.getDataString());
		// Lets the stub's posted onAdLoaded run, after which the interstitial dialog shows.
		idle();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertEquals("Ad", shadowOf(ad).getMessage().toString());
		ad.dismiss();

		// Pausing and resuming the same controller must keep position 8 at the top.
		controller.pause();
		activity = Launcher.resume(controller);
		assertEquals(8, list.getFirstVisiblePosition());
		// A second tap on the same day still opens settings but shows no new ad: the latest dialog
		// is still the first one.
		list.performItemClick(list.getChildAt(0), 8, 8);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		idle();
		assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void privacyNoticeShowsOnFirstLaunchAndLeadsToInfo() throws Exception {
		MainActivity activity = Launcher.resume(build());
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(privacy.isShowing());
		assertTrue(dialogText(privacy).startsWith("\u25CF Current Version: 1.0\n\n"
				+ activity.getString(R.string.privacy_app)));

		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(privacy, info);
		assertTrue(info.isShowing());
		assertTrue(dialogText(info).contains("Tap an app"));

		// A second activity shows neither dialog, so the notice does not appear again once
		// accepted.
		Launcher.resume(build());
		assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuOpensInfoAndStore() throws Exception {
		MainActivity activity = Launcher.resume(build());
		activity.findViewById(R.id.btn_menu).performClick();
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_go_store));

		shadowOf(activity).clickMenuItem(R.id.menu_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		// The info text is the version line, a blank line, the raw info_app text and a trailing
		// newline.
		assertEquals("\u25CF Current Version: 1.0\n\n"
				+ UtilStatic.readTextFile(activity, R.raw.info_app) + "\n", dialogText(info));

		shadowOf(activity).clickMenuItem(R.id.menu_go_store);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=kr.or.pridazo.uninstaller4me", store.getDataString());
	}

	@Test
	public void recommendShowsInterstitialOnEachPress() throws Exception {
		MainActivity activity = Launcher.resume(build());
		View recommend = activity.findViewById(R.id.btn_recommend);
		// Unlike a tap in the list, every press of this button must show a new interstitial.
		recommend.performClick();
		idle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ad", shadowOf(first).getMessage().toString());
		first.dismiss();

		recommend.performClick();
		idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}

	@Test
	public void formatSizeStepsUnitsAndRoundsToTwoDecimals() {
		Memory memory = new Memory();
		// Each step up divides by 1024 and keeps at most two decimals: 1023 stays in bytes, 1024
		// gives 1.0KB, and 1234567/1048576 = 1.177... gives 1.18MB. UtilStatic and Memory must
		// agree on every value.
		long[] sizes = { 1023, 1024, 1536, 5242880, 1234567, 3L * 1024 * 1024 * 1024 };
		String[] expected = { "1023.0B", "1.0KB", "1.5KB", "5.0MB", "1.18MB", "3.0GB" };
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(expected[i], UtilStatic.formatSize(sizes[i]));
			assertEquals(expected[i], memory.formatSize(sizes[i]));
		}
	}
}
