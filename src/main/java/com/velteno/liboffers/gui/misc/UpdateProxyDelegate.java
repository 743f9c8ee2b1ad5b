package com.velteno.liboffers.gui.misc;

/**
 * Called by an UpdateProxy on each update.
 */
public interface UpdateProxyDelegate {
    void doUpdate();
}
