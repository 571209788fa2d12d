/*
 * Shows a pay button from an inflated layout holding a payment logo, a "pay now" label, a unit
 * label and an amount, filled from the current SShopItem. Setup waits for the first layout with a
 * nonzero width, then shows or hides the logo and calls update(). update() clears the price texts
 * when there is no item. For items that use a price string it hides the unit and shrinks the
 * amount font from 24 to 17 dp until logo, label, amount and margins fit the button width.
 * Otherwise it shows the controller's payment unit beside the amount, at 24 dp.
 */
package com.velsadex.slib.widget.business;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.utils.SScreen;

public class SPayButton extends LinearLayout {
    private static final String TAG = "SPayButton";
    private static final boolean DEBUG = false;

    /**
     * All widths are in dp, converted with SScreen.dpToPx and summed in update() against the
     * button width.
     */
    private static final int MARGIN_W_DP = 7;
    private static final int LOGO_WIDTH_DP = 33;
    private static final int AMOUNT_TEXT_SIZE_DP_MAX = 24;
    private static final int AMOUNT_TEXT_SIZE_DP_MIN = 17;
    private static final int AMOUNT_TEXT_PADDING_DP = 1;
    private static final int LABEL_AMOUNT_GAP_DP = 2;

    private SShopItem mCurItem;
    private boolean mLayoutPending;

    public SPayButton(Context context) {
        this(context, null);
    }

    public SPayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SPayButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.slib_lay_pay_button, this);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        }
        else
            mLayoutPending = true;

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        ImageView payLogoIv = findViewById(R.id.slib_bpb_iv_pay_logo);
        // A logo resource id of 0 means no logo; GONE keeps the image from taking space, and
        // update() then leaves its width out of the budget.
        int logoResId = SPayController.getInstance().payLogoRes();

        if (logoResId == 0)
            payLogoIv.setVisibility(View.GONE);
        else {
            payLogoIv.setImageResource(logoResId);
            payLogoIv.setVisibility(View.VISIBLE);
        }

        update();
    }

    /**
     * Also runs from setItem() before layout, when getWidth() is 0; the fit loop then never
     * succeeds, and setupViews() repeats the work once a real width is known.
     */
    private void update() {
        TextView buyTv = findViewById(R.id.slib_bpb_tv_pay_now);
        TextView unitTv = findViewById(R.id.slib_bpb_tv_pay_unit);
        TextView amountTv = findViewById(R.id.slib_bpb_tv_pay_amount);

        if (mCurItem == null) {
            unitTv.setText("");
            amountTv.setText("");
        }
        else {
            String amount = mCurItem.getPriceAmountString(false);
            amountTv.setText(amount);

            if (mCurItem.isUsePriceString()) {
                unitTv.setVisibility(GONE);
                String buyStr = getContext().getString(R.string.slib_pay_pay_now);
                Paint payPaint = buyTv.getPaint();
                float buyStrWidth = payPaint.measureText(buyStr);

                int w = getWidth();

                float logoViewW = 0;
                if (SPayController.getInstance().payLogoRes() != 0)
                    logoViewW = SScreen.dpToPx(LOGO_WIDTH_DP);

                Paint priceTextPaint = amountTv.getPaint();
                float horzMargin = SScreen.dpToPx(MARGIN_W_DP);
                float buyAmtGap = SScreen.dpToPx(LABEL_AMOUNT_GAP_DP);

                // Two dp of padding are added on each side of the measured amount.
                float padding = SScreen.dpToPx(2);

                // Shrink the amount text until everything fits in one row
                boolean insufficient = true;
                int size = AMOUNT_TEXT_SIZE_DP_MAX;
                int amountWidth = 0;
                // Example at density 2 with w = 600: margins 28, logo 66, gap 4 and a 120 px label
                // leave 382 px for the amount plus 8 px padding; a 400 px text at 24 dp fails, and
                // a 370 px text at 22 dp gives 378 and stops the loop.
                while (size >= AMOUNT_TEXT_SIZE_DP_MIN) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    amountWidth = (int) (priceTextPaint.measureText(amount) + 0.5f + 2 * padding);
                    float totalWidth = 2 * horzMargin + logoViewW + buyAmtGap + amountWidth + buyStrWidth;
                    if (w >= (int) (totalWidth + 0.5f)) {
                        insufficient = false;
                        break;
                    }
                    --size;
                }

                ViewGroup.LayoutParams layoutParams = amountTv.getLayoutParams();
                // If no size fits, amountWidth is the 17 dp measurement, the smallest tried.
                layoutParams.width = amountWidth;
                amountTv.setLayoutParams(layoutParams);

                // Without enough room the "pay now" label gets the remaining width
                layoutParams = buyTv.getLayoutParams();
                if (insufficient)
                    layoutParams.width = (int)(w - 2 * horzMargin - logoViewW - buyAmtGap - amountWidth + 0.5f);
                else
                    layoutParams.width = (int)(buyStrWidth + 0.5f);
                buyTv.setLayoutParams(layoutParams);
            }
            else {
                // Without a price string the unit text comes from SPayController, and the amount
                // goes back to 24 dp and its own width, whatever an earlier item's fit left.
                unitTv.setVisibility(VISIBLE);
                unitTv.setText(SPayController.getInstance().paymentUnit());
                amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AMOUNT_TEXT_SIZE_DP_MAX);
                ViewGroup.LayoutParams layoutParams = amountTv.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                amountTv.setLayoutParams(layoutParams);
            }
        }

        if (DEBUG) {
            TextView payNowTv = findViewById(R.id.slib_bpb_tv_pay_now);

            log("buy now: " + payNowTv.getText() + " w " + payNowTv.getWidth());
            log("unit: " + unitTv.getText() + " w " + unitTv.getWidth());
            log("amount: " + amountTv.getText() + " w " + amountTv.getWidth());
        }
    }

    /**
     * A null item clears both price texts; update() runs at once, even before layout.
     */
    public void setItem(SShopItem item) {
        mCurItem = item;
        update();
    }

    private static void log(final String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
