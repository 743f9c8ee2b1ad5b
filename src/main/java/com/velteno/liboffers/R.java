package com.velteno.liboffers;

/**
 * This class is a re-declaration of the minimum resources needed to run from the Offers library.
 * Any resources that are used directly by this library should be entered here and kept up to date.
 * The ID of theses resources should also be kept the same or this class will break.
 */
public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f020026;
    }

    public static final class layout {
        public static final int main = 0x7f03000e;
    }

    public static final class string {
        public static final int app_name = 0x7f08003f;
    }
}
