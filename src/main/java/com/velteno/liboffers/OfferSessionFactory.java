package com.velteno.liboffers;

import android.content.Context;

/**
 * This is the factory for obtaining instances of the offers library.
 */
public final class OfferSessionFactory {

    private OfferSessionFactory() {}

    /**
     * This method is used to obtain an instance of the offer session.
     * @param type The store to which the wall is being implemented in.
     * @param context The context used by the session.
     * @return Returns an instance of the offers implementation that implements the OfferSession interface.
     * @exception IllegalStateException is thrown if, unable to find a valid implementation to hook to. Ensure the implementation is on the Java class path.
     */
    public static final OfferSession getInstance(final OfferSessionListener listener, final String theme, final OfferSession.StoreType type, final Context context) throws IllegalArgumentException{
        // Builds a new session on every call with no caching. It throws IllegalArgumentException
        // for a null listener or a null or empty theme.
        return new OfferSessionImpl(listener, theme, type, context);
    }
}
