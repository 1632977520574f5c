/*
 * Feeds Robolectric's package manager and drives MainActivity, both for the printing run and for
 * MainActivityTest, which reuses install, resume, layOut and ICON_ID. Each app is registered
 * twice: as a PackageInfo that holds the label, version, APK path and system flag, and as a
 * launcher ResolveInfo whose icon resolves through ICON_ID to a generated bitmap. resume blocks by
 * polling the main looper until the activity's progress dialog closes. It then fixes the window at
 * 480 by 800 pixels, so that list rows exist and can be read or drawn.
 */
package kr.or.pridazo.uninstaller4me;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * The start: plays the phone's part in Robolectric. Installs the apps of stubs/apps.txt (or
 * -Dapps=<file>), mounts the SD card, starts MainActivity, prints the window's texts from top to
 * bottom and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Window size in pixels, shared by layOut and the saved picture so that the bitmap matches the
	 * laid-out window.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	/**
	 * Every app uses this one icon id, and addDrawableResolution keys it by package, so each app
	 * still gets its own drawable; MainActivityTest uses it to swap in another one.
	 */
	static final int ICON_ID = 0x7f990001;

	/**
	 * Installs one launcher app on Robolectric's package manager, with a plain one-colour icon.
	 */
	static void install(String pkgName, String label, String version, String apkPath,
			boolean system) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo pkgInfo = new PackageInfo();
		pkgInfo.packageName = pkgName;
		pkgInfo.versionName = version;
		pkgInfo.applicationInfo = new ApplicationInfo();
		pkgInfo.applicationInfo.packageName = pkgName;
		pkgInfo.applicationInfo.sourceDir = new File(apkPath).getAbsolutePath();
		// Only FLAG_SYSTEM or no flag at all is set; an app installed with system true is expected
		// to be left off the list.
		pkgInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		pkgInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(pkgInfo);

		// The launcher entry is registered on its own because this PackageInfo carries no
		// activities for an ACTION_MAIN, CATEGORY_LAUNCHER query to find.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkgName;
		info.activityInfo.name = pkgName + ".Main";
		info.activityInfo.applicationInfo = pkgInfo.applicationInfo;
		info.activityInfo.icon = ICON_ID;
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// The hue comes from the name's hash: Java's remainder keeps hashCode() % 360 within
		// -359..359, and abs maps it to 0..359, so a name always gets the same colour; a hash of
		// -725 gives -5, so the hue is 5.
		icon.eraseColor(Color.HSVToColor(new float[] { Math.abs(pkgName.hashCode() % 360), 0.8f, 0.9f }));
		shadowOf(pm).addDrawableResolution(pkgName, ICON_ID,
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
		shadowOf(pm).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/**
	 * Resumes the activity and waits until its list has loaded: the progress dialog that onResume
	 * shows is dismissed once the sorted list reaches the UI thread. Then lays the window out.
	 */
	static MainActivity resume(ActivityController<MainActivity> controller) throws Exception {
		controller.resume();
		// Relies on the dialog shown by onResume being the latest one Robolectric recorded.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Each pass sleeps briefly so the background work can progress, then runs what it has
		// posted to the main looper; there is no time limit, and the loop ends only when the
		// dialog is gone.
		while (progress.isShowing()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.visible();
		layOut(controller.get());
		return controller.get();
	}

	static void layOut(MainActivity activity) {
		// EXACTLY specs force 480 by 800 whatever the content asks for; without measure and layout
		// the ListView would have no child rows.
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, WIDTH, HEIGHT);
	}

	private static void printTexts(View view) {
		// A hidden or gone view skips its whole subtree, so texts under an invisible parent never
		// print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		// Children are visited in index order, depth first, which gives the printed order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		// Each line holds package;label;version;apk path;system, and lines with any other number
		// of fields are skipped; for example, "com.a;A;1.0;/sdcard/a.apk;true" installs a system
		// app.
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("apps",
				"stubs/apps.txt")));
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.split(";");
			if (f.length == 5) {
				// Anything but "true", in any letter case, installs a user app.
				install(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(),
						Boolean.parseBoolean(f[4].trim()));
			}
		}
		in.close();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		MainActivity activity = resume(Robolectric.buildActivity(MainActivity.class).create()
				.start());
		// Runs any tasks still queued on the main looper before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		System.out.println("---- main screen ----");
		printTexts(window);

		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		if (privacy != null && privacy.isShowing()) {
			System.out.println("---- privacy notice ----");
			printTexts(privacy.getWindow().getDecorView());
		}

		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Only the main window is drawn, so a showing dialog, which has its own window, is not in
		// the picture.
		window.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("---- saved target/screen.png ----");
	}
}
