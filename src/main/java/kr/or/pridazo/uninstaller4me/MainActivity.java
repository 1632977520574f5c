/*
 * Shows a clock, storage totals and a label-sorted list of installed non-system launcher apps;
 * tapping an app opens the platform's app-details screen for it. onCreate wires the views, starts
 * a one-second timer that updates the clock on the UI thread, fills the memory lines, and shows
 * the privacy and then info dialogs when the version code grows. Each onResume reloads the list
 * through getData, which sorts on a worker thread and posts back through a Handler to set a new
 * AdapterApps and restore the saved scroll position. Interstitial ads load on item taps at most
 * once per day key and on every recommend-button tap, and the banner is paused, resumed and
 * destroyed with the activity.
 */
package kr.or.pridazo.uninstaller4me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	/**
	 * Extra keys that the pre-2.3 settings details screen reads the package name from;
	 * showInstalledAppDetails picks one by API level.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	private static final String SCHEME = "package";

	private Context mContext;
	private List<ResolveInfo> mList;
	private AdapterApps mAdapter;
	private PackageManager pm;
	private ListView main_lv_apps;
	private Timer mTimer = null;
	private Calendar mCal;
	private TextView main_tv_top;
	private TextView main_tv_version;
	private TextView main_tv_total;
	private TextView main_tv_internal_mem;
	private TextView main_tv_internal_mem_remain;
	private TextView main_tv_external_mem;
	private TextView main_tv_external_mem_remain;
	private Button btn_menu;
	private Button btn_recommend;
	private SharedPreferences mSharedPref;
	private SharedPreferences.Editor mEditor;
	/**
	 * First visible row, saved on an item tap and restored after getData rebuilds the adapter, so
	 * coming back from the details screen keeps the scroll position.
	 */
	private int firstItemPosition = 0;
	private String appName;
	private String versionName;
	private String packageName;
	/**
	 * Version code stored when the dialogs were last shown (0 if never), compared in onCreate with
	 * the running build's code.
	 */
	private int mVersionCode;
	private int mVersionCodeNew;
	private AdView adView;
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mContext = this;
		pm = mContext.getPackageManager();
		mCal = Calendar.getInstance();
		appName = getResources().getText(R.string.app_name).toString();
		versionName = UtilStatic.getVersionName(mContext);
		packageName = UtilStatic.getPackageName(mContext);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mEditor = mSharedPref.edit();
		mVersionCode = mSharedPref.getInt("versionCode", 0);
		mVersionCodeNew = UtilStatic.getVersionCode(mContext);
		mList = new ArrayList<ResolveInfo>();

		admobBannerLoad(mContext);

		main_tv_top = (TextView) findViewById(R.id.main_tv_top);
		main_tv_top.setTypeface(Typeface.DEFAULT);
		main_tv_version = (TextView) findViewById(R.id.main_tv_version);
		main_tv_version.setTypeface(Typeface.DEFAULT);
		main_tv_version.setText(appName + " [ V. " + versionName + " ]");
		main_tv_total = (TextView) findViewById(R.id.main_tv_total);
		main_tv_total.setTypeface(Typeface.DEFAULT);

		main_lv_apps = (ListView) findViewById(R.id.main_lv_apps);
		main_lv_apps.setFastScrollEnabled(true);
		main_lv_apps.setSelected(true);
		main_lv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

				// Day-limited interstitial: at most one load per stored day key, as decided in
				// showAdmobInterstitialAd.
				showAdmobInterstitialAd("oneday", v.getContext());
				
				// Saves position for ListView, to be restored later
				firstItemPosition = main_lv_apps.getFirstVisiblePosition();

				// Reads the entry through the AdapterView, so the tapped position maps onto the
				// adapter's current list.
				ResolveInfo info = (ResolveInfo) av.getItemAtPosition(pos);

				String pkgName = info.activityInfo.packageName;
				showInstalledAppDetails(mContext, pkgName);
			}
		});

		main_tv_internal_mem = (TextView) findViewById(R.id.main_tv_internal_mem);
		main_tv_internal_mem.setTypeface(Typeface.DEFAULT);
		main_tv_internal_mem_remain = (TextView) findViewById(R.id.main_tv_internal_mem_remain);
		main_tv_internal_mem_remain.setTypeface(Typeface.DEFAULT_BOLD);
		main_tv_internal_mem_remain.setTextColor(Color.YELLOW);

		main_tv_external_mem = (TextView) findViewById(R.id.main_tv_external_mem);
		main_tv_external_mem.setTypeface(Typeface.DEFAULT);
		main_tv_external_mem_remain = (TextView) findViewById(R.id.main_tv_external_mem_remain);
		main_tv_external_mem_remain.setTypeface(Typeface.DEFAULT_BOLD);
		main_tv_external_mem_remain.setTextColor(Color.YELLOW);

		btn_menu = (Button) findViewById(R.id.btn_menu);
		btn_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		btn_recommend = (Button) findViewById(R.id.btn_recommend);
		btn_recommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showAdmobInterstitialAd("button", mContext);
				} catch (Exception e) {
				}
			}
		});

		// Clock starts with no delay and is cancelled in onDestroy.
		startTimer();

		getMemoryInfo();

		// A first launch (stored 0) or an upgrade shows the privacy dialog, then stores the new
		// code so the dialogs stay hidden until the next version bump; commit writes
		// synchronously.
		if (mVersionCodeNew > mVersionCode) {
			privacyDialog();
			mEditor.putInt("versionCode", mVersionCodeNew);
			mEditor.commit();
		}
	}

	/**
	 * Used space is total minus available; for example, a total of 16000 with 4000 available gives
	 * a used figure of 12000 before formatting. The external lines are filled only if Memory
	 * reports external storage; otherwise the first reads SDcard None and its remain view is left
	 * unchanged.
	 */
	private void getMemoryInfo() {
		Memory memory = new Memory();

		// Internal Memory
		long inTotal = memory.getTotalInternalMemorySize();
		long inAvail = memory.getAvailableInternalMemorySize();
		long inUsed = inTotal - inAvail;
		String inUsedString = memory.formatSize(inUsed);
		String inTotalString = memory.formatSize(inTotal);
		String inAvailString = memory.formatSize(inAvail);
		main_tv_internal_mem.setText("Internal >> " + inTotalString + "/"
				+ inUsedString);
		main_tv_internal_mem_remain.setText("Remain: " + inAvailString);

		// External Memory
		if (memory.externalMemoryAvailable()) {
			long exTotal = memory.getTotalExternalMemorySize();
			long exAvail = memory.getAvailableExternalMemorySize();
			long exUsed = exTotal - exAvail;
			String exTotalString = memory.formatSize(exTotal);
			String exAvailString = memory.formatSize(exAvail);
			String exUsedString = memory.formatSize(exUsed);
			main_tv_external_mem.setText("External >> " + exTotalString + "/"
					+ exUsedString);
			main_tv_external_mem_remain.setText("Remain: " + exAvailString);
		} else {
			main_tv_external_mem.setText("SDcard None");
		}
	}

	/**
	 * Chooses the intent by API level: 2.3 and later use the public application-details action
	 * with a package: URI, while older levels target the settings app's details activity directly
	 * and pass the name under the level's extra key (pkg on 2.2, the longer key below that).
	 */
	@SuppressLint("NewApi")
	void showInstalledAppDetails(Context context, String pkgName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		String pkg_name = "none";
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // above 2.3 high
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, pkgName, null);
			intent.setData(uri);
		} else {
			if (apiLevel == Build.VERSION_CODES.FROYO) { // 2.2 Level Froyo
				pkg_name = APP_PKG_NAME_22;
			} else {
				pkg_name = APP_PKG_NAME_21; // 2.1 Low
			}
			intent.setAction(Intent.ACTION_VIEW);

			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			intent.putExtra(pkg_name, pkgName);
		}

		context.startActivity(intent);
	}

	/**
	 * Orders entries by visible label with the default-locale Collator, so the order follows
	 * locale rules rather than raw char codes; every compare reloads both labels from the
	 * PackageManager.
	 */
	public Comparator<ResolveInfo> comparator() {

		return new Comparator<ResolveInfo>() {
			public Collator collator = Collator.getInstance();

			@Override
			public int compare(ResolveInfo obj1, ResolveInfo obj2) {
				String str1 = obj1.activityInfo.loadLabel(pm).toString();
				String str2 = obj2.activityInfo.loadLabel(pm).toString();
				return collator.compare(str1, str2);
			}
		};
	}

	/**
	 * Shows a cancelable spinner, queries the apps on the calling thread, then sorts on a worker
	 * thread. The finally block posts to the Handler created here, so the dialog is dismissed and
	 * the adapter rebuilt even when sorting throws. The total and scroll position are set after
	 * setAdapter so that they reflect the new list.
	 */
	private void getData() throws PackageManager.NameNotFoundException {
		final Handler handler = new Handler();
		final Dialog dialog = new Dialog(mContext, R.style.NewDialog);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(mContext),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();

		mList.clear();
		// loadApps returns a new list, so mList is replaced rather than refilled; the clear
		// empties the old list object that the current adapter still holds.
		mList = loadApps();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Collections.sort(mList, comparator());
				} catch (Exception e) {
					return;
				} finally {
					handler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							mAdapter = new AdapterApps(mContext, mList);
							main_lv_apps.setAdapter(mAdapter);
							int itemTotal = main_lv_apps.getCount();
							main_tv_total.setText("Total: " + itemTotal);
							main_lv_apps.setSelection(firstItemPosition);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Returns the launcher activities of installed applications, excluding
	 * system apps and this app itself.
	 * 
	 * @return A list of launcher activities.
	 */
	private List<ResolveInfo> loadApps() {

		// Matches activities that answer MAIN/LAUNCHER; an app with several launcher activities
		// appears once per activity.
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> app_list = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < app_list.size(); i++) {
			ApplicationInfo appInfo = app_list.get(i).activityInfo.applicationInfo;
			// Drops entries whose app has FLAG_SYSTEM set or whose package is this app. The i--
			// after a removal re-checks the same index, because removing index 2 shifts the old
			// index 3 down to 2.
			if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
					|| appInfo.packageName.equals(packageName)) { // Remove System app
				app_list.remove(i);
				i--;
			}
		}

		return app_list;
	}

	/**
	 * Fires every 1000 ms on the Timer's own thread, so runTimer hands the view update to the UI
	 * thread.
	 */
	private void startTimer() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runTimer();
			}
		}, 0, 1000);
	}

	protected void runTimer() {
		runOnUiThread(doAction);
	}

	private Runnable doAction = new Runnable() {
		@Override
		public void run() {
			// The pattern gives the date, the weekday in parentheses, and a 12-hour time with
			// seconds and an AM/PM marker.
			mCal.setTimeInMillis(System.currentTimeMillis());
			String nowTime = DateFormat.format("yyyy-MM-dd(E) h:mm:ss aa",
					mCal).toString();
			main_tv_top.setText(nowTime);
		}
	};

	/**
	 * Text is the running version name followed by the privacy string resource. Confirming opens
	 * infoDialog, so after an upgrade both dialogs appear in sequence.
	 */
	private void privacyDialog() {
		String s = "\u25CF Current Version: "
				+ UtilStatic.getVersionName(mContext) + "\n\n";

		String privacyText = s + getResources().getString(R.string.privacy_app) + "\n";

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.main_menu_info,
				(ViewGroup) findViewById(R.id.main_menu_info_root));
		TextView tv = (TextView) layout.findViewById(R.id.menu_info);
		tv.setText(privacyText);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setIcon(R.drawable.uninstaller4me_48);
		builder.setView(layout);
		builder.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						infoDialog();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Same layout as privacyDialog, filled with the version line and the raw info_app text read by
	 * UtilStatic; it opens from the privacy dialog's confirm button and from the info menu item.
	 */
	private void infoDialog() {
		String s = "\u25CF Current Version: "
				+ UtilStatic.getVersionName(mContext) + "\n\n";

		String infoText = s
				+ UtilStatic.readTextFile(mContext, R.raw.info_app) + "\n";

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.main_menu_info,
				(ViewGroup) findViewById(R.id.main_menu_info_root));
		TextView tv = (TextView) view.findViewById(R.id.menu_info);
		tv.setText(infoText);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setIcon(R.drawable.uninstaller4me_48);
		builder.setView(view);
		builder.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);

		// Icons are set in code: the info entry gets the platform info icon and the store entry
		// this app's icon, while other items keep theirs.
		for (int i = 0; i < menu.size(); i++) {
			int menuId = menu.getItem(i).getItemId();
			if (menuId == R.id.menu_info) {
				menu.getItem(i).setIcon(android.R.drawable.ic_menu_info_details);
			} else if (menuId == R.id.menu_go_store) {
				menu.getItem(i).setIcon(R.drawable.uninstaller4me_48);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_info:
			infoDialog();
			break;
		case R.id.menu_go_store:
			// market: URI naming this package's store details page, which goMarket opens with
			// ACTION_VIEW.
			String marketUrl = "market://details?id="
					+ UtilStatic.getPackageName(mContext);
			goMarket(mContext, marketUrl);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void goMarket(Context context, String marketUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		context.startActivity(intent);
	}

	@Override
	public void onPause() {
		// Ad calls are wrapped so that any exception they throw does not stop the lifecycle call.
		try {
			adView.pause();
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Rebuilds the list on every resume, so apps removed from the details screen are gone
			// when the user returns. If getData throws, adView.resume is skipped.
			getData();
			adView.resume();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		try {
			adView.destroy();
		} catch (Exception e) {
		}
		// Stops the clock timer so its thread no longer posts updates to this activity.
		mTimer.cancel();
		super.onDestroy();
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * With type oneday, an interstitial loads only when today's key differs from admob_date, and
	 * the key is stored before loading; with type button, one loads on every call. In both cases
	 * the ad is shown from onAdLoaded once loading finishes. The key joins year, zero-based month
	 * and day of month without separators.
	 */
	private void showAdmobInterstitialAd(String type, Context context) {
		final Calendar cal = Calendar.getInstance();
		String y = String.valueOf(cal.get(Calendar.YEAR));
		String m = String.valueOf(cal.get(Calendar.MONTH));
		String d = String.valueOf(cal.get(Calendar.DATE));
		String today = y + m + d;
		String saved_date = mSharedPref.getString("admob_date", "0");

		// oneday or button
		if (type.equals("oneday")) {
			if (!today.equals(saved_date)) {
				mEditor.putString("admob_date", today);
				mEditor.commit();

				admobInterstitialLoad(context);
				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						interstitial.show();
					}
				});
			}
		} else if (type.equals("button")) {

			admobInterstitialLoad(context);
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}
			});
		}
	}

	/**
	 * Each call replaces the interstitial field with a new ad object; the caller attaches its
	 * listener right after the load request starts.
	 */
	private void admobInterstitialLoad(Context context) {
		interstitial = new InterstitialAd(context);
		AdRequest adRequest = new AdRequest.Builder().build();
		UtilStatic.startAdmobInterstitial(interstitial, adRequest);
	}

	/**
	 * Creates the banner once from onCreate and passes it, its request and the banner_main
	 * container to UtilStatic; this adView is the one the lifecycle methods pause, resume and
	 * destroy.
	 */
	private void admobBannerLoad(Context context) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.banner_main);
		adView = new AdView(context);
		AdRequest adRequest = new AdRequest.Builder().build();
		UtilStatic.startAdmobBanner(adView, adRequest, layout);
	}
}
