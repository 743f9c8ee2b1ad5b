// Stand-in for Samsung in-app purchase's purchase value: the item bought.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;

    public PurchaseVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
