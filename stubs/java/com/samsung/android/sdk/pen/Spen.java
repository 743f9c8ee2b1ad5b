// Stand-in for the Samsung Pen SDK's entry: a device that runs the SDK but has no pen feature.
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
