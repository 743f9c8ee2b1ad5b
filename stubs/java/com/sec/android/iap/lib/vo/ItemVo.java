// Stand-in for Samsung in-app purchase's store item: its id and its price as the store shows it.
package com.sec.android.iap.lib.vo;

public class ItemVo {
    private final String itemId;
    private final String itemPriceString;

    public ItemVo(String itemId, String itemPriceString) {
        this.itemId = itemId;
        this.itemPriceString = itemPriceString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }
}
