/*
 * Shows a two-card membership purchase dialog that loads shop items, optionally refreshes their
 * prices from the payment platform, lets the user pick a card and pay or donate, and reports
 * whether anything was paid when it closes. Control flows from showDialog (which stores the items
 * and handler) to setupViews (which decides whether to load), then through loadShopItems,
 * readPlatformPrices and updateAfterLoadDone into the READY state. The local mState and the shared
 * SPayController singleton together decide what updateCards and updateButtons render. Delayed
 * resets go through one mHandler/mRunnable pair that is cancelled on dismiss.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.widget.business.SPayButton;
import com.velsadex.slib.widget.business.SPriceView;

public class SBuyMemberDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SBuyMemberDlg";

    /**
     * Local dialog states; ready() needs STATE_READY and an idle SPayController, so both the
     * dialog and the controller gate every user action.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_LOAD_FAILED = 3;
    private static final int STATE_PAYING = 4;

    public interface EventHandler {
        void onDismiss(boolean paid);
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_buy_member;
    }

    @Override
    public int windowAt() {
        return WINDOW_AT_CENTER;
    }

    /**
     * Passes the controller's paying flag to the base class, so back-key handling depends on
     * whether a payment is in progress.
     */
    @Override
    public boolean onBackPressed() {
        return SPayController.getInstance().isPaying();
    }

    /**
     * Cancels any pending reset runnable before notifying the caller, so mRunnable never runs
     * against a dismissed dialog.
     */
    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        log("onDismiss");
        // Undoes the setDialogOpened(DIALOG_BUY_MEMBER, true) made in showDialog's listener.
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_BUY_MEMBER, false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        // mPaid becomes true only on payment code 5 in buyNow or a paid donation in
        // supportAuthors.
        if (mEventHandler != null)
            mEventHandler.onDismiss(mPaid);
    }

    @Override
    public void setupViews(Dialog dlg) {
        log("setupViews");

        dlg.setCanceledOnTouchOutside(false);

        mState = STATE_INIT;
        mPaid = false;

        dlg.findViewById(R.id.slib_dlg_bm_sib_back).setOnClickListener(view -> dismiss());

        dlg.findViewById(R.id.slib_dlg_bm_stb_support_authors).setOnClickListener(view -> supportAuthors(dlg));
        dlg.findViewById(R.id.slib_dlg_bm_bpb_pay_now).setOnClickListener(view -> tryBuyNow(dlg));

        // A null slot is replaced by a fresh item and forces a load; an existing but empty item
        // also forces one, so any incomplete pair triggers a reload of both.
        boolean needLoad = false;
        for (int i = 0; i < mShopItems.length; i++) {
            SShopItem item = mShopItems[i];
            if (item == null) {
                needLoad = true;
                mShopItems[i] = new SShopItem();
            } else if (item.isEmpty()) {
                needLoad = true;
            }
        }
        // With a load pending nothing is selected (-1), so the pay button has no item until
        // updateAfterLoadDone selects card index 1.
        if (needLoad) {
            mSelIndex = -1;
            loadShopItems(dlg);
        } else {
            // Preloaded items skip the network and select the second card (index 1) by default.
            mSelIndex = 1;
            mState = STATE_READY;
        }
    }

    @Override
    public void update(Dialog dlg) {
        updateCards(dlg);
        updateButtons(dlg);

        final TextView tvService = dlg.findViewById(R.id.slib_dlg_bm_tv_service_note);
        final TextView tvGoCheck = dlg.findViewById(R.id.slib_dlg_bm_tv_service_go_check);
        Context context = dlg.getContext();
        // Only the "Play" channel hides the terms note and the underlined go-check link; every
        // other channel shows both, and both open the same terms page.
        if (SAppInfo.getChannel(context).equals("Play")) {
            tvService.setText("");
            tvGoCheck.setVisibility(View.GONE);
        } else {
            tvService.setText(dlg.getContext().getString(R.string.slib_user_terms_notify));
            tvService.setOnClickListener(view -> goCheck());
            tvGoCheck.setVisibility(View.VISIBLE);
            String msg = dlg.getContext().getString(R.string.slib_go_check);
            SpannableString hint = new SpannableString(msg);
            hint.setSpan(new UnderlineSpan(), 0, msg.length(), 0);//下划线
            tvGoCheck.setText(hint);
            tvGoCheck.setOnClickListener(view -> goCheck());
        }

        // When the controller reports a finished payment on redraw, a reset is scheduled 1000 ms
        // later. Any earlier pending reset is cancelled first, so only one is ever queued.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }

            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    private void goCheck() {
        SActivityBase act = (SActivityBase) getActivity();
        if (act == null)
            return;
        SBrowserDlg.showDialog(act, act.getString(R.string.slib_user_terms),
                SAppInfo.getApiUrlPrefix(act)
                        + "groups/web?page=tos"
                        + STermsOfUseActivity.urlParams(act), () -> {
                });
    }

    /**
     * Common end of loading, reached with or without a platform price read; it always reselects
     * index 1, replacing any earlier choice.
     */
    private void updateAfterLoadDone(Dialog dlg) {
        mState = STATE_READY;
        mSelIndex = 1;
        log("to updateCards");
        updateCards(dlg);
        log("to updateButtons");
        updateButtons(dlg);
    }

    private void loadShopItems(final Dialog dlg) {
        mState = STATE_LOADING;

        // setShopItems returns true for missing or incomplete data, so the negated call means the
        // server items were accepted and copied into mShopItems.
        SBuzApi.HttpHandler2<SShopItem[]> loadDataCb = (data, code) -> {
            log("memberItems load OK (" + code + ") ");
            if (!setShopItems(data)) {
                boolean doNeedReadPlatformPrice = false;
                for (SShopItem item : mShopItems) {
                    if (item.needReadPlatformPrice) {
                        doNeedReadPlatformPrice = true;
                        break;
                    }
                }
                // A platform price read is needed if any one item asks for it; otherwise the
                // server prices are shown as they are.
                if (doNeedReadPlatformPrice) {
                    readPlatformPrices(dlg);
                } else {
                    updateAfterLoadDone(dlg);
                }
            } else {
                // Incomplete server data is treated like a network error: the retry message is
                // shown instead of cards.
                mState = STATE_LOAD_FAILED;
                updateButtons(dlg);
            }
        };
        SBuzApi.HttpHandler2ErrMsg loadDataErrCb = (code, msg) -> {
            mState = STATE_LOAD_FAILED;
            log("memberItems load failed: (" + code + ") " + msg);
            updateButtons(dlg);
        };
        SBuzApi.getInstance().memberItems(loadDataCb, loadDataErrCb);
    }

    // Returns true when the given items are missing or incomplete and must be loaded
    private boolean setShopItems(SShopItem[] items) {
        boolean needLoad = false;
        // Fewer items than cards (for example, one item for two cards) or any empty item rejects
        // the whole array.
        if (items == null || items.length < mShopItems.length) {
            needLoad = true;
        } else {
            for (SShopItem item : items) {
                if (item.isEmpty()) {
                    needLoad = true;
                    break;
                }
            }
        }

        // Every slot gets a new SShopItem, so a rejected array leaves blank items rather than
        // stale ones, and the caller's objects are never stored directly.
        for (int i = 0; i < mShopItems.length; i++) {
            mShopItems[i] = new SShopItem();
            if (!needLoad)
                mShopItems[i].copy(items[i]);
        }
        return needLoad;
    }

    /**
     * If the activity is gone the call returns without changing state, so the dialog stays in
     * whatever state it had.
     */
    private void readPlatformPrices(final Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null)
            return;
        mState = STATE_LOADING;
        SPayController.getInstance().readPlatformPrices(activity, mShopItems, (errCode, errHint, detail) -> {
            billLog("Platform price read done: (" + errCode + ") " + errHint);
            // Prices are copied by index, and entries past the card count are ignored. On an error
            // code or null detail the server prices are kept and loading still completes.
            if (errCode == 0 && detail != null) {
                for (int i = 0; i < detail.length; i++) {
                    if (i < mShopItems.length) {
                        billLog("Check platform price: " + detail[i].priceString);
                        mShopItems[i].priceString = detail[i].priceString;
                    }
                }
            }
            updateAfterLoadDone(dlg);
        });
    }

    private SBuyMemberDlg.EventHandler mEventHandler = null;
    private boolean mPaid;

    private void setEventHandler(SBuyMemberDlg.EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * The listener's onShowDialog stores items and handler before setupViews runs its load check;
     * tag() and newInstance() let SDialogBase find or create the instance.
     */
    public static void showDialog(SActivityBase activity, final SShopItem[] items, SBuyMemberDlg.EventHandler handler) {
        SDialogBase.OnShowDialogListener listener = new SDialogBase.OnShowDialogListener() {
            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_BUY_MEMBER, true);
                SBuyMemberDlg dlg = (SBuyMemberDlg) dialog;
                // The return value is ignored here, because setupViews re-examines the slots and
                // starts a load itself when needed.
                dlg.setShopItems(items);
                dlg.setEventHandler(handler);
            }

            @Override
            public String tag() {
                return "SBuyMemberDlg";
            }

            @Override
            public SBuyMemberDlg newInstance() {
                return new SBuyMemberDlg();
            }
        };
        SDialogBase.showDialog(activity, listener);
    }

    /**
     * Sized from layoutIds, so slot i always pairs with card view set i; the static array is
     * initialised before any instance field.
     */
    private final SShopItem[] mShopItems = new SShopItem[layoutIds.length];

    private int mState;
    private int mSelIndex = -1;

    /**
     * Holds the five view ids that make up one card: selection background, selection mark, card
     * body, name text and price view.
     */
    public static final class LayoutIds {
        int selBg;
        int selFg;
        int card;
        int name;
        int price;

        public LayoutIds(int selBg,
                         int selFg,
                         int card,
                         int name,
                         int price) {
            this.selBg = selBg;
            this.selFg = selFg;
            this.card = card;
            this.name = name;
            this.price = price;
        }
    }

    /**
     * Two entries give exactly two cards; adding an entry adds a card and a shop item slot, and
     * mSelIndex 1 keeps meaning the second one.
     */
    private static final LayoutIds[] layoutIds = new LayoutIds[]{
            new LayoutIds(
                    R.id.slib_dlg_bm_v_card1_sel,
                    R.id.slib_dlg_bm_iv_sel1,
                    R.id.slib_dlg_bm_v_card1,
                    R.id.slib_dlg_bm_tv_name1,
                    R.id.slib_dlg_bm_bpv_price1),
            new LayoutIds(
                    R.id.slib_dlg_bm_v_card2_sel,
                    R.id.slib_dlg_bm_iv_sel2,
                    R.id.slib_dlg_bm_v_card2,
                    R.id.slib_dlg_bm_tv_name2,
                    R.id.slib_dlg_bm_bpv_price2)
    };

    private void updateCards(Dialog dlg) {
        // Card enablement follows only the controller's idle flag, not mState, so cards stay
        // tappable during loading. selectItem then rejects those taps through ready().
        boolean ready = SPayController.getInstance().isIdle();
        for (int i = 0; i < layoutIds.length; i++) {
            LayoutIds ids = layoutIds[i];
            SShopItem item = mShopItems[i];
            View selBg = dlg.findViewById(ids.selBg);
            View selFg = dlg.findViewById(ids.selFg);
            int cardRes;
            // The selected card always uses the highlighted background. Unselected cards use the
            // disabled background while the controller is busy.
            if (i == mSelIndex) {
                cardRes = R.drawable.xml_pay_card_bg_h;
                if (selBg != null)
                    selBg.setVisibility(View.VISIBLE);
                if (selFg != null)
                    selFg.setVisibility(View.VISIBLE);
            } else {
                cardRes = ready ? R.drawable.xml_pay_card_bg : R.drawable.xml_pay_card_bg_d;
                if (selBg != null)
                    selBg.setVisibility(View.INVISIBLE);
                if (selFg != null)
                    selFg.setVisibility(View.INVISIBLE);
            }
            View card = dlg.findViewById(ids.card);
            if (card != null) {
                card.setBackgroundResource(cardRes);
                card.setEnabled(ready);
                // Only cards with a non-empty item get a click listener, so blank slots after a
                // failed load cannot be selected.
                if (item != null && !item.isEmpty()) {
                    final int finalI = i;
                    card.setOnClickListener(view -> selectItem(dlg, finalI));
                } else {
                    card.setOnClickListener(null);
                }
            }

            TextView txtName = dlg.findViewById(ids.name);
            if (txtName != null) {
                String s = "";
                if (item != null && !item.isEmpty()) {
                    s = item.desc;
                    if (s == null) {
                        s = "";
                    }
                }
                // A null or blank description, or an empty item, falls back to the generic VIP
                // member label.
                if (s.isEmpty()) {
                    s = dlg.getContext().getString(R.string.slib_pay_vip_member);
                }
                txtName.setText(s);
            }

            SPriceView priceView = dlg.findViewById(ids.price);
            priceView.setItem(item);
        }
    }

    /**
     * Renders one of three modes: ready (back, donate and pay buttons), paying (progress layout
     * only, back hidden), or a message line for loading, load failure, cancellation or payment
     * failure.
     */
    private void updateButtons(Dialog dlg) {
        final View sibBack = dlg.findViewById(R.id.slib_dlg_bm_sib_back);
        final TextView tvMsg = dlg.findViewById(R.id.slib_dlg_bm_tv_pay_msg);
        final View layPaying = dlg.findViewById(R.id.slib_dlg_bm_lay_paying);
        final View btnSupportAuthors = dlg.findViewById(R.id.slib_dlg_bm_stb_support_authors);
        final SPayButton btnPayNow = dlg.findViewById(R.id.slib_dlg_bm_bpb_pay_now);
        if (ready()) {
            sibBack.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.GONE);
            layPaying.setVisibility(View.GONE);
            btnSupportAuthors.setVisibility(View.VISIBLE);
            // The range check skips updating the pay button while mSelIndex is -1 during loading.
            if (mSelIndex >= 0 && (mSelIndex < mShopItems.length))
                btnPayNow.setItem(mShopItems[mSelIndex]);
            btnPayNow.setVisibility(View.VISIBLE);
        } else if (SPayController.getInstance().isPaying()) {
            sibBack.setVisibility(View.INVISIBLE);
            tvMsg.setVisibility(View.GONE);
            layPaying.setVisibility(View.VISIBLE);
            btnSupportAuthors.setVisibility(View.GONE);
            btnPayNow.setVisibility(View.GONE);
        } else {
            // Back stays visible only after a load failure; while loading or after a payment
            // problem the user waits for the delayed reset.
            if (mState == STATE_LOAD_FAILED)
                sibBack.setVisibility(View.VISIBLE);
            else
                sibBack.setVisibility(View.INVISIBLE);
            tvMsg.setVisibility(View.VISIBLE);
            layPaying.setVisibility(View.GONE);
            btnSupportAuthors.setVisibility(View.GONE);
            btnPayNow.setVisibility(View.GONE);
            String txt;
            int color;
            if (mState == STATE_LOADING) {
                color = R.color.colorPmtMajorText;
                txt = dlg.getContext().getString(R.string.slib_loading);
            } else if (mState == STATE_LOAD_FAILED) {
                color = R.color.colorPmtFailedText;
                txt = dlg.getContext().getString(R.string.slib_load_fail_retry);
            } else if (SPayController.getInstance().paymentCancelled()) {
                color = R.color.colorPmtFailedText;
                txt = dlg.getContext().getString(R.string.slib_pay_payment_cancelled);
            } else {
                color = R.color.colorPmtFailedText;
                txt = dlg.getContext().getString(R.string.slib_pay_payment_failed);
            }
            color = ContextCompat.getColor(dlg.getContext(), color);
            tvMsg.setTextColor(color);
            tvMsg.setText(txt);
            // Tapping the message retries only in the load-failed state; loadShopItems sets
            // LOADING first, so the redraw that follows shows the loading text.
            tvMsg.setOnClickListener(view -> {
                if (mState == STATE_LOAD_FAILED) {
                    mSelIndex = -1;
                    loadShopItems(dlg);
                    updateCards(dlg);
                    updateButtons(dlg);
                }
            });
        }
    }

    /**
     * Requires both a finished load and an idle payment controller.
     */
    private boolean ready() {
        boolean ret = (mState == STATE_READY) && SPayController.getInstance().isIdle();
        log("ready: " + ret);
        return ret;
    }

    private void selectItem(Dialog dlg, int index) {
        if (!ready())
            return;

        mSelIndex = index;
        updateCards(dlg);
        updateButtons(dlg);
    }

    private void tryBuyNow(final Dialog dlg) {
        if (!ready())
            return;

        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null)
            return;

        // Leaving READY before the asynchronous login check makes ready() reject repeated taps on
        // pay or donate.
        mState = STATE_PAYING;

        SLogin.verify(activity, (verified, signedIn) -> {
            // Either a verified or a signed-in result allows the purchase; otherwise buyNow is not
            // called. The dialog is READY again either way: once buyNow starts a payment, the busy
            // controller keeps ready() false.
            mState = STATE_READY;
            boolean ok = verified || signedIn;
            if (ok)
                buyNow(dlg);
        });
    }

    /**
     * Starts the payment for the selected item. The result callback branches on the controller's
     * code, while the redraw right after start shows the paying layout.
     */
    private void buyNow(final Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null)
            return;
        if (mSelIndex < 0 || (mSelIndex >= mShopItems.length))
            return;
        SPayment payment = mShopItems[mSelIndex].makePayment();
        SPayController.getInstance().start(activity, payment, code -> {
            final View dialogBody = dlg.findViewById(R.id.slib_dlg_bm_lay_body);
            // Code 5 marks the purchase paid, shows the result dialog and hides this dialog's
            // body; closing the result dialog runs paidDismiss.
            if (code == 5) {
                mState = STATE_READY;
                mPaid = true;
                SPaymentResultDlg.showDialog(activity, payment, this::paidDismiss);
                dialogBody.setVisibility(View.INVISIBLE);
            } else if (code == 6 || code == 7) {
                updateButtons(dlg);
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnable, 3000);
            }
        });
        updateCards(dlg);
        updateButtons(dlg);
    }

    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            dismiss();
            return;
        }
        // The dialog is dismissed after the account check-in whatever its result code, and at once
        // if the activity is gone.
        SCoreApi.getInstance().accountCheckIn(activity, (code, msg) -> dismiss());
    }

    private void supportAuthors(final Dialog dlg) {
        if (!ready())
            return;

        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null)
            return;

        // A paid donation closes this dialog with mPaid true, so the caller's handler receives
        // true; an unpaid one only redraws the buttons.
        SDonateDlg.OnDonateDlgDismissListener listener = paid -> {
            if (paid) {
                mPaid = true;
                dismiss();
            } else
                updateButtons(dlg);
        };
        SDonateDlg.showDialog(activity, listener);
    }

    private SHandler mHandler = null;

    /**
     * Shared delayed reset: returns the dialog to READY and clears the controller so isIdle() can
     * become true again, then redraws if the dialog still exists.
     */
    private final Runnable mRunnable = () -> {
        mState = STATE_READY;
        SPayController.getInstance().clear();

        // getDialog() can be null when the runnable fires after teardown, so the redraw is skipped
        // then.
        final Dialog dlg = getDialog();
        if (dlg != null) {
            updateCards(dlg);
            updateButtons(dlg);
        }
    };

    /**
     * Tags the message and also sends it to SCoreApi.wlog with category
     * 33.
     */
    private void billLog(String message) {
        message = "[Bill0]" + message;
        log(message);
        SCoreApi.getInstance().wlog(message, 33);
    }

    private static void log(String message) {
    }
}
