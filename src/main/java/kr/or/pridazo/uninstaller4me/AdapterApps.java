/*
 * Supplies list rows from a list of launcher-activity entries handed in at construction. getView
 * reuses row views through a ViewHolder kept in each view's tag, looks up the owning package to
 * show its version and the APK file's modification date, size and storage location, and redraws
 * the icon at 50x50 through resizeBitmap. The two bounds helpers read only an image file's header
 * dimensions and return 0 when decoding throws.
 */
package kr.or.pridazo.uninstaller4me;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class AdapterApps extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ResolveInfo> mList;
	/**
	 * Entry bound by the latest getView call; it is overwritten on every call, so it means
	 * something only within one call.
	 */
	private ResolveInfo info;
	private PackageManager pm;

	/**
	 * Keeps a reference to the caller's list, not a copy, so getCount and getView read whatever
	 * that list holds at call time.
	 */
	public AdapterApps(Context context, List<ResolveInfo> al) {
		mInflater = LayoutInflater.from(context);
		this.mList = al;
		pm = context.getPackageManager();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order rather than the app.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder = null;

		// A null convertView means there is no row to recycle: inflate one, find the six child
		// views once and keep them in the tag so later calls skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_lv_apps, null);
			vHolder = new ViewHolder();

			vHolder.app_image = (ImageView) convertView
					.findViewById(R.id.app_image);
			vHolder.app_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			vHolder.app_title = (TextView) convertView
					.findViewById(R.id.app_title);
			vHolder.app_version = (TextView) convertView
					.findViewById(R.id.app_version);
			vHolder.app_date = (TextView) convertView
					.findViewById(R.id.app_date);
			vHolder.app_location = (TextView) convertView
					.findViewById(R.id.app_location);
			vHolder.app_size = (TextView) convertView
					.findViewById(R.id.app_size);

			vHolder.app_title.setTypeface(Typeface.DEFAULT_BOLD);
			vHolder.app_version.setTypeface(Typeface.DEFAULT);
			vHolder.app_date.setTypeface(Typeface.DEFAULT);
			vHolder.app_location.setTypeface(Typeface.DEFAULT);
			vHolder.app_size.setTypeface(Typeface.DEFAULT);

			convertView.setTag(vHolder);
		} else {
			// Recycled row: the stored holder still points at its child views, and both branches
			// below rewrite every field.
			vHolder = (ViewHolder) convertView.getTag();
		}

		info = mList.get(position);

		String pkgName = info.activityInfo.packageName;
		PackageInfo pkgInfo = null;
		// Flag 0 asks for basic package info only; a failed lookup, such as a package removed
		// after the list was built, leaves pkgInfo null and takes the label-only branch.
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (Exception e) {

		}

		// If the package lookup failed, the row keeps only the label, so a recycled row shows
		// nothing of the app it held before.
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			String version = pkgInfo.versionName;
			String appFile = appInfo.sourceDir;
			File f = new File(appFile);
			long date = f.lastModified();
			long size = f.length();

			// Location : Phone or SDcard
			String location = "Phone";
			// Path test: a path containing /mnt/ or /sdcard/ counts as external, so a sourceDir
			// under /mnt/asec/ shows [SDcard] in yellow, and any other path shows [Phone] in
			// white.
			if (f.getAbsolutePath().contains("/mnt/")
					|| f.getAbsolutePath().contains("/sdcard/")) {
				location = "SDcard";
			}

			// App installed date
			String installed_date = DateFormat.format("yyyy-MM-dd", date)
					.toString();

			// App installed location
			String installed_location = "[" + location + "]";

			// App size
			String pkgSize = UtilStatic.formatSize(size);

			// App icon resize; an icon that is not a bitmap (adaptive or vector) is drawn into one.
			Drawable icon = info.activityInfo.loadIcon(pm);
			Bitmap bitmap;
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			} else {
				bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
				icon.setBounds(0, 0, 50, 50);
				icon.draw(new Canvas(bitmap));
			}

			// Scales bitmap icons too, so every row image comes out 50x50 whatever size the icon
			// had.
			bitmap = resizeBitmap(bitmap, 50, 50);
			vHolder.app_image.setImageBitmap(bitmap);
			vHolder.app_title.setText(info.activityInfo.loadLabel(pm));
			vHolder.app_version.setText("V. " + version);
			vHolder.app_date.setText(installed_date);
			vHolder.app_location.setText(installed_location);
			if (location.equalsIgnoreCase("SDcard")) {
				vHolder.app_location.setTextColor(Color.YELLOW);
			} else {
				vHolder.app_location.setTextColor(Color.WHITE);
			}

			vHolder.app_size.setText(pkgSize);
		} else {
			vHolder.app_image.setImageDrawable(null);
			vHolder.app_title.setText(info.activityInfo.loadLabel(pm));
			vHolder.app_version.setText("");
			vHolder.app_date.setText("");
			vHolder.app_location.setText("");
			vHolder.app_size.setText("");
		}
		return convertView;
	}

	/**
	 * Scales each axis by target over source, so a 96x72 source gets factors 0.52 and 0.69 and
	 * still comes out 50x50; aspect ratio is not kept. The filter flag smooths the scaled pixels.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}

	/**
	 * Decodes only the header (inJustDecodeBounds), so no pixel memory is allocated. outWidth is
	 * -1 when the file can't be decoded, and 0 is returned only if an exception is thrown.
	 */
	private int getBitmapOfWidth(String fileName) {
		int i = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			i = options.outWidth;
		} catch (Exception e) {

		}

		return i;
	}

	/**
	 * Same header-only decode as getBitmapOfWidth, returning the height instead.
	 */
	private int getBitmapOfHeight(String fileName) {
		int i = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			i = options.outHeight;
		} catch (Exception e) {

		}
		return i;
	}

	/**
	 * Child views of one row, cached in the row's tag so getView finds them without searching the
	 * view tree again.
	 */
	class ViewHolder {
		ImageView app_image;
		TextView app_title;
		TextView app_version;
		TextView app_date;
		TextView app_location;
		TextView app_size;
	}

}
