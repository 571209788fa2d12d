/*
 * Holds the item and order and payment details of one purchase, filled in step by step by
 * SPayController and the pay SDK. The item setters create an SShopItem when needed so they never
 * hit null, and the getters return "" or false when no item is set.
 */
package com.velsadex.slib.business;

import android.content.Context;
import android.util.Log;

public class SPayment {
    static final boolean DEBUG = false;
    private static final String TAG = SPayment.class.getSimpleName();

    public SShopItem shopItem;
    public String paymentId;
    public String paymentType;
    public String paymentNo;
    public String orderId;
    public String orderType;
    public long orderTime;
    public String note;
    public long paymentTime;

    public void setShopItem(SShopItem item) {
        // A null item is ignored and any existing item is kept; otherwise the values are copied
        // into this payment's own SShopItem.
        if (item == null) return;
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.copy(item);
    }

    /**
     * Returns "" when there is no item or no price string, so callers can test isEmpty directly.
     */
    public String getPriceString() {
        if (shopItem != null && shopItem.priceString != null) {
            return shopItem.priceString;
        }
        return "";
    }

    public String getTitle() {
        if (shopItem != null) {
            // With no item set the title is "", not just the price.
            return shopItem.name + " " + shopItem.getPriceAmountString(true);
        }
        return "";
    }

    public String name(Context context) {
        if (shopItem != null) {
            return shopItem.getNameString(context);
        }
        return "";
    }

    public void setItemPriceString(String priceString) {
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.priceString = priceString;
    }

    public void setItemId(int itemId) {
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.id = itemId;
    }

    public boolean needReadPlatformPrice() {
        // False when no item is set.
        return (shopItem != null && shopItem.needReadPlatformPrice);
    }

    private static void log(String text) {
        if (DEBUG) Log.d(TAG, text);
    }
}
