/*
 * Base of the pluggable pay SDK that SPayController drives through one purchase: makeOrder, then
 * makePayment, each answering through an EventHandler with 0 for success or an
 * SPayController.ERR_* code. The application names the subclass (SApplication.paySdkClass), which
 * is created by reflection and so needs a no-argument constructor.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SPaySdkBase {

    public SPaySdkBase() {
    }

    /**
     * Whether this SDK can take payments on this device; read once in SPayController.setSdk.
     */
    public abstract boolean available(Context context);

    public int payLogoRes() {
        return 0;
    }

    public String paymentUnit() {
        return "";
    }

    /**
     * Fills priceString of the items from the platform's own price list, then calls back.
     */
    public abstract void readPlatformPrices(SActivityBase base, SShopItem[] shopItems, ReadPriceCallback callback);

    /**
     * Reports a payment the platform finished outside the purchase chain; the default has none.
     */
    public void onResume(SActivityBase base, EventHandler eventHandler) {
    }

    public abstract void makeOrder(SPayment payment, SActivityBase base, EventHandler eventHandler);

    public abstract void makePayment(SActivityBase base, EventHandler eventHandler);

    public abstract void cancelPayment(EventHandler eventHandler);

    public interface EventHandler {
        void onDone(int err, String msg);
    }

    public interface ReadPriceCallback {
        void onDone(int errCode, String errHint, SShopItem[] detail);
    }
}
