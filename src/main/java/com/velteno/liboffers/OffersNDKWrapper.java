/*
 * Bridges integer-based calls into an OfferSession. The public OnUIThread methods store their
 * parameters on the caller's thread, turning ints into enum constants by ordinal, and then post
 * the matching private method to the activity's UI thread. The static activity set by
 * initialiseFromJava must be set before any of them run. As the session's listener, the wrapper
 * keeps released and drawingPaused flags from its callbacks, and callers poll those flags through
 * areOffersReleased and shouldPauseDrawing.
 */
package com.velteno.liboffers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

public class OffersNDKWrapper implements OfferSessionListener
{
    /**
     * Null until initialiseOffersSession succeeds and again after closeOffersSession; activate and
     * deactivate do nothing while it is null.
     */
    private OfferSession offerSession;

    /**
     * Static, so every wrapper instance builds its sessions from, and posts work to, the same
     * activity.
     */
    private static Activity activity;

    private OfferSession.OffersCorner corner;
    private String theme = "universal";
    private String fallbackTheme = null;
    private OfferSession.StoreType storeType;

    private boolean drawingPaused = false;

    private OfferSession.OffersUpdateMethod updateMethod;
    private OfferSession.OffersFrameInterval frameInterval;

    private boolean released = false;

    @SuppressLint("LongLogTag")
    private void initialiseOffersSession()
    {
        Log.d("OffersNDKWrapper", "initialiseOffersSession");
        try
        {
            // A session is created only once, so a second initialise while one exists keeps the
            // earlier theme and store type.
            if(offerSession == null)
            {
                // OfferSessionImpl throws IllegalArgumentException for a null or empty theme; the
                // catch below logs it and the field stays null.
                offerSession = OfferSessionFactory.getInstance(this, theme, storeType, activity.getApplicationContext());
            }
        }
        catch(Throwable t)
        {
            Log.e("OffersNDKWrapper", "Failed to initialise terms session");
        }
    }

    @SuppressLint("LongLogTag")
    private void closeOffersSession()
    {
        Log.d("OffersNDKWrapper", "closeOffersSession");
        try
        {
            if(offerSession != null)
            {
                offerSession.closeSession();
                // Cleared so that a later initialise builds a fresh session.
                offerSession = null;
            }
        }
        catch(Throwable t)
        {
            Log.e("OffersNDKWrapper", "Failed to close offers session");
        }
    }

    @SuppressLint("LongLogTag")
    private void activateOffersUI()
    {
        Log.d("OffersNDKWrapper", "activateOffersUI");
        if(offerSession != null)
        {
            try
            {
                offerSession.activateUIOverActivity(activity, corner, frameInterval);
            }
            catch (Throwable e)
            {
                Log.e("OffersUnity", "Failed to activate Offers UI");
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void deactivateOffersUI()
    {
        Log.d("OffersNDKWrapper", "deactivateOffersUI");
        if(offerSession != null)
        {
            try
            {
                offerSession.deactivateUI();
            }
            catch(Throwable e)
            {
                Log.e("OffersNDKWrapper", "Failed to deactivate Offers UI");
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("static-access")
    public static void initialiseFromJava(Activity cur_activity){
        Log.i("OffersNDKWrapper", "Constructor called with currentActivity = " + cur_activity);
        activity = cur_activity;
    }

    @SuppressLint("LongLogTag")
    public void activateOffersUIOnUIThread(int corner, int frameInterval)
    {
        Log.d("OffersNDKWrapper", "activateOffersUIOnUIThread");

        // Ordinal lookup: 0 selects the first declared constant. An index outside the enum throws
        // ArrayIndexOutOfBoundsException here on the calling thread, before anything is posted.
        this.corner = OfferSession.OffersCorner.values()[corner];
        this.frameInterval = OfferSession.OffersFrameInterval.values()[frameInterval];

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activateOffersUI();
            }
        });
    }

    public boolean areOffersReleased()
    {
        return released;
    }

    @SuppressLint("LongLogTag")
    public void closeOffersSessionOnUIThread()
    {
        Log.d("OffersNDKWrapper", "closeOffersSessionOnUIThread");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                closeOffersSession();
            }
        });
    }

    @SuppressLint("LongLogTag")
    public void deactivateOffersUIOnUIThread()
    {
        Log.d("OffersNDKWrapper", "deactivateOffersUIOnUIThread");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                deactivateOffersUI();
            }
        });
    }

    @SuppressLint("LongLogTag")
    public void initialiseOffersSessionOnUIThread(String theme, int storeType)
    {
        Log.d("OffersNDKWrapper", "initialiseOffersSessionOnUIThread");

        this.theme = theme;
        // Mapped by ordinal before posting, so a bad index throws on the caller's thread and no
        // session is created.
        this.storeType = OfferSession.StoreType.values()[storeType];
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                initialiseOffersSession();
            }
        });
    }

    public boolean isInitialised() {
        // Checks only that an activity was supplied, not whether a session exists.
        return (activity != null);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void offersClosed() {
        Log.i("OffersNDKWrapper", "offersClosed");
        // Clears the flag that offersReleased sets.
        released = false;
    }

    public void setFrameInterval(int frameInterval)
    {
        Log.d("OffersNDKWrapper", "setFrameInterval");
        this.frameInterval = OfferSession.OffersFrameInterval.values()[frameInterval];
    }

    public void setUpdateMethod(int updateMethod)
    {
        Log.d("OffersNDKWrapper", "setUpdateMethod");
        this.updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethod];
    }


    @SuppressLint("LongLogTag")
    @Override
    public void offersReleased() {
        Log.i("OffersNDKWrapper", "offersReleased");
        released = true;
    }

    public boolean shouldPauseDrawing()
    {
        return drawingPaused;
    }


    @SuppressLint("LongLogTag")
    @Override
    public void pauseDrawing() {
        Log.i("OffersNDKWrapper", "pauseDrawing");
        // Reported by shouldPauseDrawing until restartDrawing clears it.
        drawingPaused = true;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void restartDrawing() {
        Log.i("OffersNDKWrapper", "restartDrawing");
        drawingPaused = false;
    }

}
