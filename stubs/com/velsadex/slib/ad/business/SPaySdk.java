/*
 * Stand-in for the billing platform's SDK (the app's pay SDK, named by the Application's
 * paySdkClass). No billing service is served here: prices can't be read and every order fails
 * with ERR_CONNECT_FAILED, so a purchase started through SPayController always ends unpaid.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;

public class SPaySdk extends SPaySdkBase {
    private static final String MSG = "Billing service unavailable.";

    public SPaySdk() {
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public void readPlatformPrices(SActivityBase base, SShopItem[] shopItems, ReadPriceCallback callback) {
        if (callback != null) callback.onDone(SPayController.ERR_CONNECT_FAILED, MSG, shopItems);
    }

    @Override
    public void makeOrder(SPayment payment, SActivityBase base, EventHandler eventHandler) {
        if (eventHandler != null) eventHandler.onDone(SPayController.ERR_CONNECT_FAILED, MSG);
    }

    @Override
    public void makePayment(SActivityBase base, EventHandler eventHandler) {
        if (eventHandler != null) eventHandler.onDone(SPayController.ERR_CONNECT_FAILED, MSG);
    }

    @Override
    public void cancelPayment(EventHandler eventHandler) {
        if (eventHandler != null) eventHandler.onDone(0, "");
    }
}
