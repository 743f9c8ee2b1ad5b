// Stand-in for the EziSocial plug-in (social sign-in): records what it is given in the log
// (tag "EziSocial"); it signs nobody in.
package com.ezibyte.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EziSocialManager {
    public static void initWithActivity(Activity activity, String appId, boolean autoLogin, Bundle savedInstanceState) {
        Log.i("EziSocial", "initWithActivity " + appId);
    }

    public static void applicationResumed() {
        Log.i("EziSocial", "applicationResumed");
    }

    public static void applicationPaused() {
        Log.i("EziSocial", "applicationPaused");
    }

    public static void applicationDestroyed() {
        Log.i("EziSocial", "applicationDestroyed");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("EziSocial", "onActivityResult " + requestCode + " " + resultCode);
    }
}
