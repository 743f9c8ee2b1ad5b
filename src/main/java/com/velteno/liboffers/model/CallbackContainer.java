/*
 * Mutable holder for a result of type T, a success flag and a reason string; each setter
 * overwrites its own field and no field is checked against another.
 */
package com.velteno.liboffers.model;

public class CallbackContainer<T> {

    private T result = null;
    /**
     * Boxed so it can stay null, which tells "not yet set" apart from true or false.
     */
    private Boolean success = null;
    private String reason = null;

    public String getReason() {
        return reason;
    }

    public T getResult() {
        return result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public void setResult(final T result) {
        this.result = result;
    }

    public void setSuccess(final Boolean success) {
        this.success = success;
    }

}
