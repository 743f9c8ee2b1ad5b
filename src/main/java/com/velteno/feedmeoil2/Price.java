/*
 * Holds a price string and a flag saying whether it is in the font; instances are built only
 * through the two factory methods.
 */
package com.velteno.feedmeoil2;

public class Price {
    public String price;
    public boolean isInFont;
    
    private Price(String price, boolean isInFont){
        this.price = price;
        this.isInFont = isInFont;
    }
    
    static Price createInFont(String price){
        return new Price(price, true);
    }
    static Price createNotInFont(String price){
        return new Price(price, false);
    }
}
