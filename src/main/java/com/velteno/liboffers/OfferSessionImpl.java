package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This provides a single external access point to the Offers implementation.
 * The implementation is loaded dynamically by reflection and the methods are then executed on it.
 * Exceptions thrown by the implementation are caught and their stack traces printed.
 */
public class OfferSessionImpl implements OfferSession {

    //Private member variables.
    private OfferPrivateSession privateSession = null;
    /**
     * Cleared by closeSession. After that, every call that reaches getPrivateSession throws
     * IllegalStateException.
     */
    private Context context = null;

    /**
     * This a package private constructor that is called from the factory.
     * @throws IllegalArgumentException when the listener is null or the theme is null/empty
     */
    OfferSessionImpl(final OfferSessionListener listener, final String theme, final StoreType type, final Context context) throws IllegalArgumentException {
        // The log line runs before the argument checks below.
        OffersLog.publicAPI("Offers", "initialiseSession [listener " + listener + "][theme " + theme + "][app " + DeviceUtils.getApplicationName(context) + "][store " + type.toString() + "]");

        // Must be set before getPrivateSession, which refuses a null context.
        this.context = context;

        //Error check the incoming parameters.
        if (listener == null) {
            throw new IllegalArgumentException("Offers Error: invalid listener specified");
        }
        if (theme == null) {
            throw new IllegalArgumentException("Offers Error: invalid theme specified");
        }
        if (theme.isEmpty()) {
            throw new IllegalArgumentException("Offers Error: empty theme specified");
        }

        //Initialise the offers implementation.
        try {
            // Init failures are printed, not rethrown, so the object is still returned. If the
            // private session itself could not be loaded, the getPrivateSession call in the catch
            // throws IllegalStateException out of the constructor.
            getPrivateSession().init(listener, theme, type);
        } catch (final Throwable e) {
            e.printStackTrace();
            getPrivateSession().annotationsClosedown();
        }
    }

    /**
     * This method is used to obtain a hook to the implementation of the offers library that we are targeting.
     * @return the private session object that is used to access the offers implementation.
     * @exception IllegalStateException is thrown if, unable to find a valid implementation to hook to. Ensure the implementation is on the Java class path.
     */
    private OfferPrivateSession getPrivateSession() {
        // Loaded lazily on first use and cached. A failed load is not cached, so the next call
        // tries again.
        OfferPrivateSession session;
        //Check to see if we need to construct the object.
        if (privateSession != null) {
            session = privateSession;
        } else {
            if (context == null) {
                throw new IllegalStateException("Offers Error: No static context set yet");
            }

            //Now construct the object dynamically.
            try {
                // Load the offer private session class, get its public method and then execute it to return the object.
                final Class<?> c = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
                final Method method = c.getMethod("getInstance_", Context.class);
                // Invoked with a null target and the stored context as the single argument.
                session = (OfferPrivateSession)method.invoke(null, context);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException("Offers Error: Unable to get the private session class", e);
            } catch (final NoSuchMethodException e) {
                throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);
            } catch (final InvocationTargetException e) {
                throw new IllegalStateException("Offers Error: Unable to call method", e);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException("Offers Error: Unable to call method", e);
            }

            privateSession = session;
        }

        return session;
    }

    @Override
    /**
     * This method is called to update the offers UI in an open session that has already been created
     * @param activity The activity to display the UI over.
     * @param the corner of the screen where the UI goes.
     * @param the number of frames between update calls to the UI.
     * @exception IllegalArgumentException thrown if the activity is null.
     */
    public void activateUIOverActivity(final Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) throws IllegalArgumentException {
        OffersLog.publicAPI("Offers", "activateUIOverActviity [" + activity + "][" + corner + "][" + frameInterval + "]");
        //Error check the incoming parameters.
        if (activity == null) {
            throw new IllegalArgumentException("Offers Error: invalid activity specified");
        }

        // Only activate the UI if it is not already active.
        if (getPrivateSession().isUIActive()) {
            OffersLog.publicAPI("Offers", "Offer UI already active");
        } else {
            // Activate the applications offer UI.
            try {
                getPrivateSession().activateUIOverActivity(activity, corner, frameInterval);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void closeSession() {
        OffersLog.publicAPI("Offers", "closeSession");
        try {
            getPrivateSession().closeSession();
        } catch (final Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs even when closeSession throws, and before the references are dropped, because
            // getPrivateSession needs the context. A second closeSession therefore throws
            // IllegalStateException here.
            getPrivateSession().annotationsClosedown();
            //Release the context and the private session.
            context = null;
            privateSession = null;
        }
    }

    @Override
    public void deactivateUI() {
        OffersLog.publicAPI("Offers", "deactivateUI");
        // As in activateUIOverActivity, failures in the state check propagate; only deactivateUI
        // is guarded.
        if (!getPrivateSession().isUIActive()) {
            OffersLog.publicAPI("Offers", "Offer UI is not active");
        } else {
            //Deactivate the applications offer UI.
            try {
                getPrivateSession().deactivateUI();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Activity activity, final Configuration config) {
        OffersLog.publicAPI("Offers", "onConfigurationChanged");
        try {
            // Exceptions from the implementation are printed and swallowed here and in the other
            // lifecycle forwards.
            getPrivateSession().onConfigurationChanged(activity, config);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestoreInstanceState(final Activity activity, final Bundle state) {
        OffersLog.publicAPI("Offers", "onRestoreInstanceState");
        //Restore the session instance state.
        try {
            getPrivateSession().onRestoreInstanceState(activity, state);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(final Activity activity, final Bundle state) {
        OffersLog.publicAPI("Offers", "onSaveInstanceState");
        //Save the session instance state.
        try {
            getPrivateSession().onSaveInstanceState(activity, state);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }
}
