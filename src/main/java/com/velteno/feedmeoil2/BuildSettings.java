/*
 * Derives per-variant settings from the package name: which BUILD_ID it is, a key, a market URL
 * prefix, and whether game services and the rating prompt are enabled. The constructor matches the
 * name and fills these fields through configureBuildSettings, then stores the name statically and
 * passes it to native code. The screen size is loaded lazily on the UI thread the first time
 * getScreenSize or loadSmallVideo is called. getUri joins the market prefix with the package name
 * to form the rating link.
 */
package com.velteno.feedmeoil2;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class BuildSettings {
    private static final String TAG = "BUILD SETTINGS";
    
    private static final String AJA_NAME = "ajagplay";
    private static final String ROW_NAME = "rowgplay";
    private static final String WW_NAME = "ww";
    private static final String AJA_KINDLE_NAME = "ajakindle";
    private static final String ROW_KINDLE_NAME = "rowkindle";
    private static final String ROW_SAMSUNG_NAME = "rowsamsung";
    
    private static final String AJA_KEY = "YOUR_AJA_LICENSE_KEY";
    private static final String ROW_KEY = "YOUR_ROW_LICENSE_KEY";
    private static final String SAMSUNG_ITEMS_GROUP = "YOUR_SAMSUNG_ITEMS_GROUP_ID";
    private static final String GOOGLE_PLAY_MARKET_URL = "market://details?id=";
    private static final String AMAZON_MARKET_URL = "amzn://apps/android?p=";
    
    private BUILD_ID build;
    private String key;
    /**
     * Static, so every instance shares the last name passed to a constructor, and getUri reads it
     * from here.
     */
    private static String packageName;
    private Point screenSize;
    private boolean isSmallVideo;
    private boolean useGPGS;
    private boolean useAppRater;
    private String marketURL;
    private boolean screenSizeLoaded;
    
    
    /**
     * The checks run in order and the first substring match wins; a name matching none of them
     * falls to BUILD_ID.other with a null key and an empty market prefix.
     */
    public BuildSettings(String p_packageName){
        if(p_packageName.contains(AJA_NAME)){
            configureBuildSettings(BUILD_ID.aja, AJA_KEY, GOOGLE_PLAY_MARKET_URL, true, true);
        }else if(p_packageName.contains(ROW_NAME)){
            configureBuildSettings(BUILD_ID.row, ROW_KEY, GOOGLE_PLAY_MARKET_URL, true, true);
        }else if(p_packageName.contains(AJA_KINDLE_NAME)){
            configureBuildSettings(BUILD_ID.aja_kindle, "", AMAZON_MARKET_URL, false, true);
        }else if(p_packageName.contains(ROW_KINDLE_NAME)){
            configureBuildSettings(BUILD_ID.row_kindle, "", AMAZON_MARKET_URL, false, true);
        }else if(p_packageName.contains(WW_NAME)){
            configureBuildSettings(BUILD_ID.ww, "", null, false, false);
        }else if(p_packageName.contains(ROW_SAMSUNG_NAME)){
            configureBuildSettings(BUILD_ID.row_samsung, SAMSUNG_ITEMS_GROUP, "", false, false);
        }else{
            configureBuildSettings(BUILD_ID.other, null, "", false, false);
        }
        setPackageName(p_packageName);
        screenSizeLoaded = false;
    }
    
    private void configureBuildSettings(BUILD_ID p_build_id, String p_key, String p_marketURL, boolean p_useGPGS, boolean p_useAppRater){
        build = p_build_id;
        key = p_key;
        useGPGS = p_useGPGS;
        useAppRater = p_useAppRater;
        marketURL = p_marketURL;
    }
    
    private void loadScreenSize(){
    	Display display = ((WindowManager)fmo2.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point maxSize = new Point();
		/* Fall back to the deprecated accessors where getSize is unavailable */
		try{
	        display.getSize(maxSize);
		}catch(NoSuchMethodError e){
			maxSize.x = display.getWidth();
			maxSize.y = display.getHeight();
		}
		/* Store the larger side as x and the smaller side as y */
 		screenSize = new Point(Math.max(maxSize.x, maxSize.y), Math.min(maxSize.x, maxSize.y));
		// Example: an 800x480 display passes and gets the full videos, while 568x320 or 480x320
		// fails and marks the device for the small video files.
		if(screenSize.x > 568 && screenSize.y > 320){
	        isSmallVideo = false;
		}else{
		    isSmallVideo = true;
		}
		screenSizeLoaded = true;
    }
    
    public String getKey(){
    	return key;
    }
    
    public String getPackageName(){
        return packageName;
    }
    
    public Point getScreenSize(){
    	// The load is posted to the current activity's UI thread rather than run inline, so this
    	// returns whatever screenSize holds at the moment of the call.
    	if(!screenSizeLoaded){
	    	fmo2.getCurrentActivity().runOnUiThread(new Runnable() {
		         public void run() {
		        	 loadScreenSize();
		         }
		     });
    	}
        return screenSize;
    }
    
    public boolean loadSmallVideo(){
    	if(!screenSizeLoaded){
	    	fmo2.getCurrentActivity().runOnUiThread(new Runnable() {
		         public void run() {
		        	 loadScreenSize();
		         }
		     });
    	}
        return isSmallVideo ;
    }
    
    public boolean canUseGPGS(){
    	return useGPGS;
    }
    
    public boolean canAskReview(){
    	return useAppRater;
    }
    
    public String getUri(){
    	return marketURL + packageName;
    }
    
    private void setPackageName(String name)
    {
        packageName = name;
        setPackageNameJNI(name);
    }
    
    /**
     * Implemented in native code; setPackageName hands it each package name that the constructor
     * receives.
     */
    private static native void setPackageNameJNI(String p_packageName);
}
