/*
 * Shows an item's price as an amount, an optional payment unit and a period label prefixed with
 * "/", which appears either beside the amount or, in a second TextView, on its own line. Like
 * SPayButton it waits for the first layout with a nonzero width before calling update(). Without a
 * unit, update() shrinks the amount from 22 to 16 dp until amount, label and margins fit the view
 * width; failing that it hides the inline label, shows the second one and fits the amount alone.
 * With a unit, the unit is shown and the amount is set to 22 dp.
 */
package com.velsadex.slib.widget.business;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.utils.SScreen;

public class SPriceView extends LinearLayout {
    private static final String TAG = "SPriceView";
    private static final boolean DEBUG = false;

    private static final int MARGIN_W_DP = 5;
    private static final int AMOUNT_TEXT_SIZE_DP_MAX = 22;
    private static final int AMOUNT_TEXT_SIZE_DP_MIN = 16;
    private static final int AMOUNT_LABEL_GAP_DP = 3;

    private SShopItem mCurItem;
    private boolean mLayoutPending;

    public SPriceView(Context context) {
        this(context, null);
    }

    public SPriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SPriceView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.slib_lay_price_view, this);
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
        update();
    }

    private void update() {
        TextView labelTv = findViewById(R.id.slib_bpv_tv_period);
        TextView altLabelTv = findViewById(R.id.slib_bpv_tv_period2);

        // The label stays empty for a null or empty item, and the "/" prefix is only added to a
        // nonempty label.
        String label = "";
        if (mCurItem != null && !mCurItem.isEmpty()) {
            label = mCurItem.getLabelString(getContext());
        }
        if (!label.isEmpty())
            label = "/" + label;

        labelTv.setText(label);
        // Both label views get the same text; visibility decides which of them shows.
        altLabelTv.setText(label);

        float labelWidth = 0;
        Paint labelPaint = labelTv.getPaint();
        // labelWidth stays 0 when there is no label, which also drops the gap from the width
        // budget.
        if (!label.isEmpty())
            labelWidth = labelPaint.measureText(label);

        TextView priceTv = findViewById(R.id.slib_bpv_tv_amount);
        TextView unitTv = findViewById(R.id.slib_bpv_tv_unit);

        String amount = "";
        boolean usePriceString = false;
        if (mCurItem != null && !mCurItem.isEmpty()) {
            amount = mCurItem.getPriceAmountString(false);
            usePriceString = mCurItem.isUsePriceString();
        }
        log("amt -> " + amount);
        priceTv.setText(amount);

        String unit = "";
        // A unit is used only for items that do not use a price string and have a nonempty amount,
        // so empty items and price-string items take the fit branch.
        if (!usePriceString) {
            if (amount != null && !amount.isEmpty())
                unit = SPayController.getInstance().paymentUnit();
        }
        log("unt -> " + unit);

        int priceTextWidth;
        Paint priceTextPaint = priceTv.getPaint();
        if (unit == null || unit.isEmpty()) {
            // Before layout w is 0, so both loops fail and setupViews() repeats this once a width
            // is known.
            int w = getWidth();

            unitTv.setVisibility(GONE);

            float horzMargin = SScreen.dpToPx(MARGIN_W_DP);
            float gap = 0;
            if (labelWidth > 0)
                gap = SScreen.dpToPx(AMOUNT_LABEL_GAP_DP);

            // Shrink the amount text until amount and label fit in one row
            boolean insufficient = true;
            int size = AMOUNT_TEXT_SIZE_DP_MAX;
            priceTextWidth = 0;
            // Example at density 2 with w = 500: margins 20, gap 6 and a 100 px label leave 374
            // px; an amount measuring 390 at 22 dp fails and one measuring 360 at 20 dp fits.
            while (size >= AMOUNT_TEXT_SIZE_DP_MIN) {
                priceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                priceTextWidth = (int) (priceTextPaint.measureText(amount) + 0.5f);
                float totalWidth = 2 * horzMargin + priceTextWidth + gap + labelWidth;
                if (w >= (int) (totalWidth + 0.5f)) {
                    insufficient = false;
                    break;
                }
                --size;
            }

            // Otherwise move the label to the second line and fit the amount alone
            if (insufficient) {
                labelTv.setVisibility(GONE);
                altLabelTv.setVisibility(VISIBLE);
                size = AMOUNT_TEXT_SIZE_DP_MAX;
                while (size >= AMOUNT_TEXT_SIZE_DP_MIN) {
                    priceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                    priceTextWidth = (int) (priceTextPaint.measureText(amount) + 0.5f);
                    float totalWidth = 2 * horzMargin + priceTextWidth;
                    if (w >= (int) (totalWidth + 0.5f))
                        break;
                    --size;
                }
            }
            else {
                labelTv.setVisibility(View.VISIBLE);
                altLabelTv.setVisibility(GONE);
            }

            ViewGroup.LayoutParams layoutParams = priceTv.getLayoutParams();
            layoutParams.width = priceTextWidth;
            priceTv.setLayoutParams(layoutParams);

            layoutParams = altLabelTv.getLayoutParams();
            // The second-line label is as wide as the amount less one side margin, computed in
            // pixels.
            layoutParams.width = (int)(priceTextWidth - SScreen.dpToPx(MARGIN_W_DP));
            altLabelTv.setLayoutParams(layoutParams);
        }
        else {
            // The label goes beside the amount, even where an earlier item moved it to the second
            // line.
            labelTv.setVisibility(View.VISIBLE);
            altLabelTv.setVisibility(GONE);
            unitTv.setVisibility(VISIBLE);
            unitTv.setText(unit);

            // The size is set first, so the width is measured at 22 dp.
            priceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AMOUNT_TEXT_SIZE_DP_MAX);
            priceTextWidth = (int) (priceTextPaint.measureText(amount) + 0.5f);
            ViewGroup.LayoutParams layoutParams = priceTv.getLayoutParams();
            layoutParams.width = priceTextWidth;
            priceTv.setLayoutParams(layoutParams);
        }

        if (DEBUG) {
            TextView periodView = findViewById(R.id.slib_bpv_tv_period);

            log("period: " + periodView.getText() + " w " + periodView.getWidth());
            log("unit: " + unitTv.getText() + " w " + unitTv.getWidth());
            log("amount: " + priceTv.getText() + " w " + priceTv.getWidth());
        }
    }

    /**
     * A null item clears amount, unit and labels through update(), which runs at once, even before
     * layout.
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
