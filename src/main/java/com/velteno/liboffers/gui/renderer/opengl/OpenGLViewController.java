/*
 * Hosts an OpenGLView built by reflection inside a layout, acts as the view's draw delegate, and
 * registers itself with an UpdateProxy as that proxy's delegate. doUIUpdate records the time,
 * warns about late ticks and runs update unless paused. doUIDraw renders through the view's
 * display, and doUpdate asks the surface for a frame. The frame interval and update method are
 * passed to the proxy and pick the surface's render mode. shutdown detaches the view's delegate
 * and drops the proxy.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLViewController extends FrameLayout implements OpenGLViewDelegate, ViewController, UpdateProxyDelegate
{
    private boolean paused;
    private OpenGLView glView;
    private UpdateProxy updateProxy;
    private OffersFrameInterval frameIntervalSetting;
    private OffersUpdateMethod updateMethodSetting;
    private double updateTimestep;
    private Date previousUpdateTime;
    private Date currentUpdateTime;

    protected OpenGLViewController(Context context, Class<?> viewClass)
    {
        super(context);
        if (viewClass == null)
        {
            throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
        }
        try
        {
            Class<?>[] types = new Class<?>[] {Context.class, OpenGLViewDelegate.class};
            // The view class must declare a public constructor taking exactly (Context,
            // OpenGLViewDelegate). This controller is passed as the delegate.
            Constructor<?> constructor = viewClass.getConstructor(types);
            OpenGLView newView = (OpenGLView)constructor.newInstance(context, this);
            addView(newView);
            setOpenGLView(newView);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            // Any failure in the lookup, the construction, the cast or adding the view lands here.
            // The cause is printed and then replaced by this exception.
            throw new IllegalStateException("Failed to create OpenGL view");
        }
        // No update method is set yet, so the interval is not limited. No proxy exists yet, so the
        // stop and restart calls only record times.
        setFrameInterval(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        // Switching from no method to TIMER records the time again and calls glView.setRenderMode,
        // which is why the view had to be set above.
        setUpdateMethod(OffersUpdateMethod.TIMER);
        paused = false;
        // The proxy is built from the settings applied above.
        updateProxy = new UpdateProxy(this, updateMethodSetting, frameIntervalSetting);
        setClickable(true);
        // This third time record leaves both timestamps non-null, which checkUpdateTiming needs on
        // the first tick.
        recordUpdateTime();
    }

    void restartUpdates()
    {
        recordUpdateTime();
        if (updateProxy != null) {
            updateProxy.startUpdating(frameIntervalSetting);
        }
    }

    void stopUpdates()
    {
        if (updateProxy != null) {
            updateProxy.stopUpdating();
        }
    }

    void recordUpdateTime()
    {
        previousUpdateTime = currentUpdateTime;
        currentUpdateTime = new Date();
    }

    /**
     * Warns when the gap between the two latest timestamps is ten or more times the expected frame
     * time, where expected = value / 60 seconds. For an interval whose value is 2, that is 0.033 s
     * expected and a warning at 0.33 s or more.
     */
    void checkUpdateTiming()
    {
        double timestep = (currentUpdateTime.getTime() - previousUpdateTime.getTime()) / 1000.0;
        double expected = 1.0/(60.0 / frameIntervalSetting.getValue());
        double threshold = expected * 10.0;
        if (timestep >= threshold) {
                OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. " +
                    "[Timestep = " + timestep + ", Expected = " + expected + ", " +
                    "Threshold = " + threshold + ", " +
                    "FrameInterval = " + frameIntervalSetting + "]");
        }
    }

    protected void doCleanup()
    {
        shutdown();
    }

    public void doUIDraw()
    {
        OffersLog.d("OffersOpenGLViewController", "Render start", false);
        render();
        OffersLog.d("OffersOpenGLViewController", "Render end", false);
    }

    public void doUIUpdate()
    {
        // Time is recorded even while paused, so ticks during a pause keep the measured gaps short
        // and resuming does not look like a late update.
        recordUpdateTime();
        checkUpdateTiming(); // timestep warnings
        if (!paused)
        {
            OffersLog.d("OffersOpenGLViewController", "Update start", false);
            update();
            OffersLog.d("OffersOpenGLViewController", "Update end", false);
        }
    }

    public void doUpdate()
    {
        if (glView != null)
        {
            // In TIMER mode the surface draws only on request, so this call is what produces a
            // frame.
            glView.requestRender();
        }
    }

    public OffersFrameInterval frameInterval()
    {
        return frameIntervalSetting;
    }

    public OpenGLView getOpenGLView()
    {
        return glView;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Touch events are handed to the view. The base OpenGLView returns false here, so by
        // default this layout does not take events away from its children.
        boolean result = getOpenGLView().onInterceptTouchEvent(event);
        OffersLog.d("OffersOpenGLViewController", "onInterceptTouchEvent returning " + result);
        return result;
    }

    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        OffersLog.d("OffersOpenGLViewController", "onSurfaceChanged - " + width + ", " + height);
        // Bounds always start at the origin. setupView throws unless a GL context is current on
        // this thread.
        Rect viewBounds = new Rect(0, 0, width, height);
        getOpenGLView().setupView(viewBounds);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        OffersLog.d("OffersOpenGLViewController", "onSurfaceCreated");
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = getOpenGLView().onTouchEvent(event);
        OffersLog.d("OffersOpenGLViewController", "onTouchEvent returning " + result);
        return result;
    }

    public void openGLViewDrawInRect(OpenGLView view, Rect bounds)
    {
        // Empty
    }

    public void render()
    {
        glView.display();
    }

    public void setFrameInterval(OffersFrameInterval interval)
    {
        // The frame interval is limited to LOW while the update method is
        // linked to the draw phase
        if (updateMethodSetting == OffersUpdateMethod.LINKED_TO_DRAW)
        {
            // Only the method set at the time of this call is checked, and the interval becomes
            // LOW before it is compared with the current one.
            interval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
            OffersLog.d("OffersOpenGLViewController", "Limiting the frame interval to LOW because " +
                        "the update method is currently set to be linked to the draw phase");
        }
        if (interval != frameIntervalSetting)
        {
            frameIntervalSetting = interval;
            // updateTimestep = value / 60 seconds, the nominal tick length that
            // timeSinceLastUpdate reports. The proxy is stopped and restarted to pick up the new
            // interval.
            updateTimestep = 1.0 / (60.0 / frameIntervalSetting.getValue());
            stopUpdates();
            restartUpdates();
        }
    }

    public void setOpenGLView(OpenGLView newView)
    {
        glView = newView;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public void setUpdateMethod(OffersUpdateMethod method)
    {
        // The new method is stored only after the proxy has been restarted, and the render mode
        // below is set on every call, even when the method is unchanged.
        if (updateMethodSetting != method)
        {
            stopUpdates();
            if (null != updateProxy)
            {
                updateProxy.setUpdateMethod(method);
            }
            restartUpdates();
            updateMethodSetting = method;
        }
        if (updateMethodSetting == OffersUpdateMethod.TIMER)
        {
            // Controlled via the UpdateProxy
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        else
        {
            // Linked to the display frame-rate
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    public void shutdown()
    {
        // After this the proxy is gone. stopUpdates, restartUpdates and setUpdateMethod check it
        // for null, so later setting changes no longer reach a proxy.
        glView.setDelegate(null);
        // Set the update proxy objects to null
        updateProxy.shutdown();
        updateProxy = null;
    }

    /**
     * Returns the nominal step set in setFrameInterval, not the measured gap between the
     * timestamps.
     */
    public double timeSinceLastUpdate()
    {
        return updateTimestep;
    }

    public void update()
    {
        // Empty
    }

    public OffersUpdateMethod updateMethod()
    {
        return updateMethodSetting;
    }
}
