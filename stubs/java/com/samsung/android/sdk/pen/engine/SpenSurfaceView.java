// Stand-in for the Samsung Pen SDK's drawing surface: a transparent View that hands the touch
// and hover events it gets on to the listening view.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends View {
    private View touchListener;
    private View hoverListener;
    private SpenPageDoc pageDoc;
    private boolean zOrderOnTop;

    public SpenSurfaceView(Context context) {
        super(context);
    }

    public void setTouchListener(View listener) {
        touchListener = listener;
    }

    public void setHoverListener(View listener) {
        hoverListener = listener;
    }

    /**
     * Ignored here, whereas the SDK's surface sets which action each tool type performs.
     */
    public void setToolTypeAction(int toolType, int action) {
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
        this.pageDoc = pageDoc;
    }

    public void setZOrderOnTop(boolean onTop) {
        zOrderOnTop = onTop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchListener != null && touchListener.dispatchTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return hoverListener != null && hoverListener.dispatchGenericMotionEvent(event);
    }

    public void close() {
        pageDoc = null;
    }
}
