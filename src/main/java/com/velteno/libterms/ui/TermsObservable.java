package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells observers that a terms config download has finished, and whether it succeeded.
 */
public class TermsObservable extends Observable {
    public enum Events {
        TERMS_DOWNLOAD_FINISHED
    }

    private static final TermsObservable instance = new TermsObservable();
    private boolean downloadWasSuccessful = false;

    public static TermsObservable getInstance(){
        return instance;
    }

    public void setDownloadWasSuccessful(boolean successful){
        downloadWasSuccessful = successful;
    }

    public void notifyEvent(Events event){
        setChanged();
        notifyObservers(event);
    }
}
