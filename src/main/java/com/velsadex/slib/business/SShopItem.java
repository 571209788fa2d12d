/*
 * Holds one shop item: its id, SKU, texts and price in hundredths of the currency unit. Missing
 * name, description and label are filled lazily from localized strings chosen by the SKU, and the
 * filled value is cached on the item. Price text is either the platform price string, when flagged
 * and present, or priceAmount divided by 100 with trailing zeros trimmed. getMainSalesString
 * builds a sales line by putting the name, price and rate text into a resource template. copy and
 * clear let one instance be reused, and makePayment hands this item to a new SPayment.
 */
package com.velsadex.slib.business;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.info.SAppInfo;

import java.util.Locale;

public class SShopItem {
    private static final String TAG = "SShopItem";
    static final boolean DEBUG = false;

    public static final String SKU_WEEK_MEMBER = "WEEKMEMBER";
    public static final String SKU_MONTHLY_MEMBER = "MONTHLYMEMBER";
    public static final String SKU_ANNUAL_MEMBER = "ANNUALMEMBER";
    public static final String SKU_DONATION_A = "DONATIONA";
    public static final String SKU_DONATION_B = "DONATIONB";

    public int id;
    public String sku;
    public String name;
    public String desc;
    public String label;
    /**
     * Counted in hundredths, because getPriceAmountString divides it by 100 before formatting.
     */
    public long priceAmount;
    public String priceUnit;
    /**
     * A value of 100 means no rate text: getRateString only produces text for values strictly
     * between 0 and 100.
     */
    public int priceRate = 100;
    /**
     * Only when this is set and priceString is non-empty is priceString shown instead of a price
     * formatted from priceAmount.
     */
    public boolean needReadPlatformPrice;
    public String priceString = "";

    /**
     * Resets strings to empty rather than null and priceRate to 100, so a cleared item shows no
     * rate and isEmpty reports true.
     */
    public void clear() {
        id = 0;
        sku = "";
        name = "";
        desc = "";
        label = "";
        priceAmount = 0;
        priceUnit = "";
        priceRate = 100;
        needReadPlatformPrice = false;
        priceString = "";
    }

    /**
     * Copies each field by assignment; a null source leaves this item unchanged.
     */
    public void copy(@Nullable SShopItem src) {
        if (src == null) return;

        id = src.id;
        sku = src.sku;
        name = src.name;
        desc = src.desc;
        label = src.label;
        priceAmount = src.priceAmount;
        priceUnit = src.priceUnit;
        priceRate = src.priceRate;
        needReadPlatformPrice = src.needReadPlatformPrice;
        priceString = src.priceString;
    }

    /**
     * A non-empty desc is returned as is; otherwise the text is chosen by SKU and stored in desc,
     * so later calls need no Context. A null ctx returns "" and stores nothing, and an unknown or
     * null SKU stores "", so the switch runs again on the next call.
     */
    public String getDescString(Context ctx) {
        String ret = desc;
        if (desc == null || desc.isEmpty()) {
            if (ctx == null) return "";
            switch (sku == null ? "" : sku) {
                case SKU_WEEK_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_week_trial_member);
                    break;
                case SKU_MONTHLY_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_monthly_member);
                    break;
                case SKU_ANNUAL_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_annual_member);
                    break;
                default:
                    ret = "";
                    break;
            }
            desc = ret;
        }
        return ret;
    }

    public String getLabelString(Context ctx) {
        String ret = label;
        if (label == null || label.isEmpty()) {
            if (ctx == null) return "";
            switch (sku == null ? "" : sku) {
                case SKU_WEEK_MEMBER:
                    ret = ctx.getString(R.string.slib_week);
                    break;
                case SKU_MONTHLY_MEMBER:
                    ret = ctx.getString(R.string.slib_month);
                    break;
                case SKU_ANNUAL_MEMBER:
                    ret = ctx.getString(R.string.slib_year);
                    break;
                default:
                    ret = "";
                    break;
            }
            label = ret;
        }
        return ret;
    }

    /**
     * Member SKUs use the same strings here as getDescString does, so name and description match
     * unless they are set explicitly.
     */
    public String getNameString(Context ctx) {
        String ret = name;
        if (name == null || name.isEmpty()) {
            if (ctx == null) return "";
            switch (sku == null ? "" : sku) {
                case SKU_WEEK_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_week_trial_member);
                    break;
                case SKU_MONTHLY_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_monthly_member);
                    break;
                case SKU_ANNUAL_MEMBER:
                    ret = ctx.getString(R.string.slib_pay_annual_member);
                    break;
                default:
                    ret = "";
                    break;
            }
            name = ret;
        }
        return ret;
    }

    /**
     * An item counts as empty when its id is not positive or its SKU is null or empty, whatever
     * its price.
     */
    public boolean isEmpty() {
        return id <= 0 || sku == null || sku.isEmpty();
    }

    public boolean isUsePriceString() {
        return needReadPlatformPrice && priceString != null && !priceString.isEmpty();
    }

    public String getPriceAmountString(boolean withUnit) {
        if (isUsePriceString()) return priceString;
        return getPriceAmountString(priceAmount, withUnit);
    }

    /**
     * Formats with the default locale, then trims by length. 1200 gives "12.00", then "12"; 1250
     * gives "12.50", then "12.5"; 1234 stays "12.34". Dropping three characters also removes the
     * decimal separator when a locale uses a comma.
     */
    public static String getPriceAmountString(long amount, boolean withUnit) {
        String ret = String.format(Locale.getDefault(), "%.2f", (double)amount / 100);
        if (ret.endsWith("00")) {
            int len = ret.length();
            if (len > 3) ret = ret.substring(0, len - 3);
        } else if (ret.endsWith("0")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return (withUnit ? SPayController.getInstance().paymentUnit() : "") + ret;
    }

    public String getMainSalesString(Context ctx) {
        if (ctx == null) return "";
        int strId;
        String nameString;
        String rateString;
        // A null or week SKU uses the week template with empty name and rate. Every other SKU uses
        // the VIP template filled with getNameString and getRateString.
        if (sku == null || sku.equals(SKU_WEEK_MEMBER)) {
            strId = R.string.slib_ad_dlg_week_member;
            nameString = "";
            rateString = "";
        } else {
            strId = R.string.slib_ad_dlg_vip_member;
            nameString = getNameString(ctx);
            rateString = getRateString();
        }
        String format = ctx.getString(strId);
        String priceAmountString = getPriceAmountString(true);
        // Each placeholder is replaced everywhere it occurs. A template without one of the
        // placeholders passes through unchanged for that part.
        String ret = format.replace("VV", nameString).replace("XX", priceAmountString).replace("RR", rateString);
        return ret;
    }

    /**
     * Chinese-language settings show the rate itself, divided by 10 when it is a multiple of 10
     * (80 becomes 8). Other languages show 100 minus the rate (80 becomes 20). The number is then
     * passed to LabelFormatter.format with an empty prefix.
     */
    public String getRateString() {
        String ret = "";
        int rate = priceRate;
        if (rate > 0 && rate < 100) {
            if (SAppInfo.getLang().startsWith("zh")) {
                if (rate % 10 == 0) rate /= 10;
            } else {
                rate = 100 - rate;
            }
            ret = LabelFormatter.format("", rate);
        }
        return ret;
    }

    public SPayment makePayment() {
        SPayment ret = new SPayment();
        ret.setShopItem(this);
        return ret;
    }

    private static void log(String msg) {
    }
}
