/*
 * Static helpers that read device and app facts from Android: API level checks, screen density,
 * size and rotation, and the package name and version. Screen size is measured once and cached in
 * a static field shared by screenbounds and screenBoundsString until clearCacheData resets it. The
 * other methods query the system on every call.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtils {
	 
	/**
	 * Once set, stays fixed even across rotation or resizing until clearCacheData is called.
	 */
	private static RectF cachedScreenBounds = null;
	
	private DeviceUtils() {
		
	}
	
	public static boolean UIInterfaceOrientationIsLandscape(int screenOrientation) {		
		return (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	public static void clearCacheData() {
		cachedScreenBounds = null;
	}
	
	public static float contentScaleFactor(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static boolean deviceSupportsWebP(Context context) {
		// The context argument is unused; the answer depends only on the API level being at least
		// 14.
		return isRunningOnDeviceWithMinimumAPILevel(14);
	}
	
	public static String deviceUname(Context context) {
		return "android;manufacturer=" + Build.MANUFACTURER + ";model=" + Build.MODEL + ";api=" + Build.VERSION.SDK_INT;
	}

	/**
	 * Starts from the package name and replaces it with ApplicationInfo.name only when that is
	 * non-empty; a failed lookup is logged and the package name is returned.
	 */
	public static String getApplicationName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo app = null;
		String appName = context.getPackageName();
		
		try {
			app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(app.name != null && !app.name.isEmpty()) {
				appName = app.name;
			}
		} catch (PackageManager.NameNotFoundException error) {
			OffersLog.e("Offers","Unable to get app name from package - "+error.getLocalizedMessage());
		}
		
		return appName;
	}
	
	public static String getApplicationVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		// Stays null if the lookup fails, and versionName itself may also be null.
		String appVersion = null;
		
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException error) {
			OffersLog.e("Offers","Unable to get app version from package - "+error.getLocalizedMessage());
		}
		
		return appVersion;
	}
	
	
	public static Boolean isRetinaDisplay(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		
		// Compares with a tolerance of 0.001 because density is a float: 2.0 gives true, while 1.5
		// or 3.0 give false.
		if (Math.abs(density - 2.f) < 0.001f ) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isRunningOnDeviceWithMinimumAPILevel(int levelRequired) {
		return Build.VERSION.SDK_INT >= levelRequired;
	}
	
	public static Boolean isRunningOnTabletDevice(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float densityValue = dm.density;

		// Clamping density to at least 0.5 keeps the dp values finite when density is zero or very
		// low.
		if( densityValue < 0.5f ) {
			densityValue = 0.5f;
		}

		float widthDp = dm.widthPixels / densityValue;
		float heightDp = dm.heightPixels / densityValue;

		// The longer side must exceed 640 dp and the shorter 480 dp: 1280x800 px at density 1.0
		// counts as a tablet, while 1920x1080 px at 3.0 is 640x360 dp and does not.
		if ( widthDp > heightDp ) {
			// Landscape
			return ( widthDp > 640 && heightDp > 480 );
		} else {
			// Portrait

			return ( widthDp > 480 && heightDp > 640 );
		}
	}
	
	public static String screenBoundsString(Context context) {
		RectF bounds = DeviceUtils.screenbounds(context);		
		// The casts drop fractions, so bounds of 1080x1920 give "1080x1920".
		return String.format("%dx%d", (int)bounds.width(), (int)bounds.height());
	}
	
	@SuppressWarnings("deprecation")
	public static int screenOrientation(Context context) {
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		// Rotation is measured from the display's natural orientation, so 90 or 270 degrees count
		// as landscape and 0 or 180 as portrait.
		if(display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return orientation;
	}
	
	@SuppressWarnings("deprecation")
	public static RectF screenbounds(Context context) {
		RectF screenBoundsRect = null;
		
		if (cachedScreenBounds != null) {
			screenBoundsRect = cachedScreenBounds;
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			float screenHeight = 0.f;
			float screenWidth = 0.f;
			
			// Display.getSize exists from API 13; older devices fall back to the deprecated
			// getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= 13) {
				display.getSize(size);
				screenHeight = (float) size.y;
				screenWidth = (float) size.x;
			} else {			
				screenHeight = (float) display.getHeight();
				screenWidth = (float) display.getWidth();
			}			
			
			cachedScreenBounds = new RectF(0.f, 0.f, screenWidth, screenHeight);
			screenBoundsRect = cachedScreenBounds;
		}
		
		return screenBoundsRect;
	}
	
}
