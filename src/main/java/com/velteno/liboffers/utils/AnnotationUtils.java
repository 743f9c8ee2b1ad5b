package com.velteno.liboffers.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for the generated annotation classes.
 */
public final class AnnotationUtils {
    private AnnotationUtils() {}

    /**
     * Clears the static fields of the generated class that hold the object, such as its singleton
     * instance, so that the next getInstance_ builds a new one.
     */
    public static void releaseStaticPropertiesForAnnotatedObject(Object object, Class<?> generatedClass) {
        for (Field field : generatedClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    if (field.get(null) == object) {
                        field.set(null, null);
                    }
                } catch (IllegalAccessException e) {
                    OffersLog.e("Offers", "Unable to release " + field.getName() + " of " + generatedClass.getName());
                }
            }
        }
    }
}
