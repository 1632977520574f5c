/*
 * Static helpers that read this app's package details, set up AdMob banner and interstitial ads,
 * format byte counts and read raw text resources. The package lookups ask PackageManager about
 * this app and fall back to an empty string or zero when the lookup throws. The ad helpers apply
 * the unit IDs held in the static fields, then start loading with the caller's request.
 */
package kr.or.pridazo.uninstaller4me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class UtilStatic {

	/**
	 * Public and non-final, so other code can replace these IDs before an ad helper runs.
	 */
	public static String admob_banner_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String admob_interstitial_id = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    public static String getVersionName(Context c){
    	
    	String vName="";
    	PackageManager pm = c.getPackageManager();
    	
    	try {
    		PackageInfo i = pm.getPackageInfo(c.getPackageName(), 0);
			vName=i.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return vName;
    	
    }

    
    public static int getVersionCode(Context c){
    	
    	int vCode=0;
    	PackageManager pm = c.getPackageManager();
    	
    	try {
    		PackageInfo i = pm.getPackageInfo(c.getPackageName(), 0);
			// Any exception is swallowed without logging and the method returns 0.
			vCode=i.versionCode;
		} catch (Exception e) {}
    	
    	return vCode;
    	
    }

    public static String getPackageName(Context c){

        String pName="";
        PackageManager pm = c.getPackageManager();

        try {
            PackageInfo i = pm.getPackageInfo(c.getPackageName(), 0);
            pName=i.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pName;

    }

	/**
	 * Unit ID and size are set before loadAd because the Mobile Ads SDK will not load a view that
	 * lacks either one.
	 */
	public static  AdView startAdmobBanner(AdView adView, AdRequest adRequest,LinearLayout layout) {	
		adView.setAdUnitId(admob_banner_id);
		adView.setAdSize(AdSize.BANNER);
		layout.addView(adView);
		adView.loadAd(adRequest);
		return adView;
	}
	
	public static  InterstitialAd startAdmobInterstitial(InterstitialAd iad, AdRequest adRequest) {
		iad.setAdUnitId(admob_interstitial_id);
		iad.loadAd(adRequest);
		return iad;
	}
	
	@SuppressLint("DefaultLocale")
	public static String formatSize(long size) {
	    String suffix = null;

	    double Size = size;

	    // Example: 3221225472 bytes divides to 3145728 KB, then 3072 MB, then 3 GB, and prints as
	    // "3.0GB". Values below 1024 keep the suffix B.
	    if (Size  >= 1024) {
	        suffix = "KB";
	        Size /= 1024;
	        if (Size >= 1024) {
	            suffix = "MB";
	            Size /= 1024;
	            if (Size >= 1024) {
		            suffix = "GB";
		            Size /= 1024;
	            }
	        }
	    } else {
	        suffix = "B";
	    }

		// Locale.US gives the decimal dot that parseDouble expects; in a comma locale the text
		// "1,50" would not parse.
		double result = Double.parseDouble(String.format(Locale.US, "%.2f", Size));
	            
	   StringBuilder resultBuffer = new StringBuilder(Double.toString(result));
	
	    if (suffix != null) resultBuffer.append(suffix);
	    return resultBuffer.toString();
	}

	public static String readTextFile(Context ctx, int resId)
	{
	    String txt="";

	    Resources res = ctx.getResources();
	    InputStream inputStream = res.openRawResource(resId);

	    BufferedReader in =
	            new BufferedReader( new InputStreamReader(inputStream));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        // readLine strips line endings, so each line gets "\n" added back, which leaves a
	        // newline after the last line too.
	        while ((line = in.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	        // txt is set only after the whole resource is read, so an IOException makes the method
	        // return an empty string.
	        txt=sb.toString();
	        in.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return txt;
	}

}
