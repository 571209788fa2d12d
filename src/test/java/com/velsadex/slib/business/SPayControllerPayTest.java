package com.velsadex.slib.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velsadex.slib.ad.business.SPaySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPayControllerPayTest {

    @Test
    public void paymentWithPayStandInEndsUnpaid() {
        // A singleton, so state from an earlier payment would carry into this one.
        SPayController pc = SPayController.getInstance();
        // The application's start hands the pay stand-in to the controller.
        assertTrue(pc.getSdk() instanceof SPaySdk);
        assertTrue(pc.available());

        SShopItem item = new SShopItem();
        item.id = 2;
        item.sku = "member_year";
        SPayment payment = new SPayment();
        payment.setShopItem(item);
        List<Integer> states = new ArrayList<>();
        // The first argument is null, and the listener records every state in the order it is
        // reported.
        pc.start(null, payment, states::add);

        // Three states: the payment starts, an order is being made, and then it fails.
        assertEquals(Arrays.asList(SPayController.STATE_PAYING_STARTED, SPayController.STATE_MAKING_ORDER,
                SPayController.STATE_PAY_FAILED), states);
        assertFalse(pc.isPaying());
        assertTrue(pc.paymentFailed());
        // The failure is recorded as a connection error, readable after the listener has finished.
        assertEquals(SPayController.ERR_CONNECT_FAILED, pc.getLastErr());
    }

    @Test
    public void itemWithoutSkuHasEmptyTexts() {
        SShopItem item = new SShopItem();
        Context ctx = RuntimeEnvironment.getApplication();
        // The three strings are joined, so an empty total shows that each one is empty on its own.
        assertEquals("", item.getDescString(ctx) + item.getLabelString(ctx) + item.getNameString(ctx));
    }
}
