// Stand-in for the Samsung Pen SDK's page: holds its background colour; it keeps no history.
package com.samsung.android.sdk.pen.document;

public class SpenPageDoc {
    private int backgroundColor;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void clearHistory() {
    }
}
