package com.velteno.liboffers.gui.renderer;

/**
 * Told when a view controller has finished its cleanup.
 */
public interface ViewControllerDelegate {
    void onViewControllerCleanupComplete();
}
