// Stand-in for the cocos2d-x engine's activity: holds the game view in a FrameLayout. The engine
// itself (renderer, native game loop) is not here; sound calls are logged under the tag "engine".
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context context;
    private static FrameLayout frameLayout;
    private Cocos2dxGLSurfaceView cocosView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        frameLayout = new FrameLayout(this);
        cocosView = new Cocos2dxGLSurfaceView(this);
        frameLayout.addView(cocosView);
        setContentView(frameLayout);
        Log.i("engine", "Cocos2dxActivity.onCreate");
    }

    public static Context getContext() {
        return context;
    }

    public static FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public Cocos2dxGLSurfaceView getCocosView() {
        return cocosView;
    }

    public void onSoundPause() {
        Log.i("engine", "onSoundPause");
    }

    public void onSoundResume() {
        Log.i("engine", "onSoundResume");
    }
}
