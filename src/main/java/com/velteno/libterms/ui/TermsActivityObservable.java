/*
 * Process-wide singleton that hands the terms screen's accept event, and the age stored just
 * before it, to observers. notifyEvent calls setChanged first because java.util.Observable skips
 * notifyObservers otherwise. Observers run synchronously on the calling thread, and the age is not
 * cleared afterwards.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Carries the taps on the terms screen, with the age entered, to Terms.
 */
public class TermsActivityObservable extends Observable {
    public enum Events {
        DIALOG_ACCEPT_WAS_PRESSED
    }

    private static final TermsActivityObservable instance = new TermsActivityObservable();
    private Integer ageOnAcceptance;

    public static TermsActivityObservable getInstance(){
        return instance;
    }

    public void setAgeOnAcceptance(Integer age){
        ageOnAcceptance = age;
    }

    public Integer getAgeOnAcceptance(){
        return ageOnAcceptance;
    }

    public void notifyEvent(Events event){
        setChanged();
        notifyObservers(event);
    }
}
