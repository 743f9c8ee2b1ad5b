package com.velteno.liboffers.utils;

/**
 * An annotated bean that can let go of the static state its generated class keeps.
 */
public interface AnnotationsClosedown {
    void annotationsClosedown();
}
