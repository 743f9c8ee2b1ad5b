// Stand-in for FMOD's Java audio device: records start and stop (tag "FMOD"); plays nothing.
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    public void start() {
        Log.i("FMOD", "start");
    }

    public void stop() {
        Log.i("FMOD", "stop");
    }
}
