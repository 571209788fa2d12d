/*
 * Drives one in-app purchase through a fixed chain of states, handing each step to a pluggable pay
 * SDK and reporting progress to a server. A caller installs the SDK with setSdk, then start copies
 * the shop item and enters STATE_PAYING_STARTED. next reads mState to pick the step, and each SDK
 * or HTTP callback calls next again, so order creation, payment, result reporting and completion
 * run one after another. Any failure goes to payFailed, which ends in a failed or cancelled state,
 * and every state change passes through setState so the registered EventHandler sees it. A
 * separate path, fed by onResume and setAsyncPaymentInfo, reports payments the SDK finishes
 * outside this chain.
 */
package com.velsadex.slib.business;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SPayController {
    static final boolean DEBUG = false;
    private static final String TAG = SPayController.class.getSimpleName();

    /**
     * isPaying treats 1 to 4 as one contiguous range, so a new in-progress state must fall inside
     * it and terminal states must stay above STATE_PAYING_ENDED.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAYING_STARTED = 1;
    public static final int STATE_MAKING_ORDER = 2;
    public static final int STATE_PAYING = 3;
    public static final int STATE_PAYING_ENDED = 4;
    public static final int STATE_PAID = 5;
    public static final int STATE_PAY_FAILED = 6;
    public static final int STATE_PAY_CANCELLED = 7;

    /**
     * Codes stored by payFailed and read back with getLastErr; only ERR_CANCELLED leads to the
     * cancelled state, and every other code leads to the failed state.
     */
    public static final int ERR_CANCELLED = 1;
    public static final int ERR_TIME_OUT = 2;
    public static final int ERR_MAKE_ORDER_FAILED = 3;
    public static final int ERR_CONNECT_FAILED = 4;
    public static final int ERR_KEY_PARAM_WRONG = 5;
    public static final int ERR_AUTH_FAILED = 6;
    public static final int ERR_STATE_REPORT_FAILED = 7;
    public static final int ERR_GP_OTHER_ERROR = 100;
    public static final int ERR_GP_CONNECT_SETUP_FAILED = 101;
    public static final int ERR_GP_SERVICE_DISCONNECTED = 102;
    public static final int ERR_GP_NO_PRODUCT_DETAILS = 103;
    public static final int ERR_GP_GET_PRODUCT_DETAILS_FAILED = 104;
    public static final int ERR_GP_BILLING_FLOW_FAILED = 105;
    public static final int ERR_GP_CONSUME_FAILED = 106;
    public static final int ERR_WX_OTHER_ERROR = 200;
    public static final int ERR_WX_NOT_INSTALLED = 201;
    public static final int ERR_WX_WRONG_APPID_OR_SIGN = 202;
    public static final int ERR_WX_WRONG_RESPONSE = 203;

    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static SPayController sInstance;

    /**
     * Set only in setSdk from the SDK's own check; while false, start and cancel return at once.
     */
    private boolean mAvailable;
    private int mState;
    private EventHandler mEventHandler;
    private int mLastErr;
    private String mLastErrMsg;
    /**
     * Id and token that putIdToken sends when no stored user account is loaded; set by setAno and
     * reset by clear.
     */
    private int mAnoId;
    private String mAnoToken;
    /**
     * mPayment belongs to the purchase begun by start; mAsyncPayment holds data for one async
     * report and is dropped once that report is posted.
     */
    private SPayment mPayment;
    private SPayment mAsyncPayment;
    /**
     * Captured in onResume so async reports and shop/chkwfp checks can run later without an
     * activity; until then they stay null and those requests are skipped.
     */
    private String mAsyncGid;
    private String mAsyncPkg;
    private SHttpApi mAsyncHttpApi;
    private SPaySdkBase mPaySdk;

    private SPayController() {

    }

    public static SPayController getInstance() {
        if (sInstance == null) {
            sInstance = new SPayController();
            sInstance.clear();
        }
        return sInstance;
    }

    /**
     * Returns to idle without going through setState, so the EventHandler is not told; the SDK,
     * availability, handler, last error and async fields are kept.
     */
    public void clear() {
        mState = STATE_IDLE;
        mAnoId = 0;
        mAnoToken = null;
        mPayment = null;
    }

    public void setAno(int anoId, String anoToken) {
        mAnoId = anoId;
        mAnoToken = anoToken;
    }

    /**
     * Reuses any existing mAsyncPayment and sets only its item id and payment fields;
     * reportAsyncStatus later needs that item id to be above 0.
     */
    public void setAsyncPaymentInfo(int itemId, String paymentType,
                                    String paymentNo, String note, long paymentTime) {
        if (mAsyncPayment == null) mAsyncPayment = new SPayment();
        mAsyncPayment.setItemId(itemId);
        mAsyncPayment.paymentType = paymentType;
        mAsyncPayment.paymentNo = paymentNo;
        mAsyncPayment.note = note;
        mAsyncPayment.paymentTime = paymentTime;
    }

    public void clearAsyncPaymentInfo() {
        mAsyncPayment = null;
    }

    public boolean isIdle() {
        return (mState == STATE_IDLE);
    }

    public boolean available() {
        return mAvailable;
    }

    /**
     * True for states 1 through 4; idle and the terminal states 5 to 7 give false.
     */
    public boolean isPaying() {
        return (mState >= STATE_PAYING_STARTED && mState <= STATE_PAYING_ENDED);
    }

    /**
     * Returns with no state change and no handler call when the SDK is unavailable or payment is
     * null; only the shop item is copied, and order and payment fields are left for the SDK to
     * fill through setOrderInfo and setPaymentInfo.
     */
    public void start(SActivityBase base, SPayment payment, EventHandler eventHandler) {
        if (!mAvailable) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated by mAvailable");
            return;
        }
        if (payment == null) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated cos payment == null");
            return;
        }
        mPayment = new SPayment();
        mPayment.setShopItem(payment.shopItem);
        mEventHandler = eventHandler;
        setState(STATE_PAYING_STARTED);
        SCoreApi.getInstance().shopLog("start to pay");
        next(base);
    }

    /**
     * Each step first sets the state for the following step, so calling next from its success
     * callback advances: STARTED goes to makeOrder, which sets MAKING_ORDER, then makePayment sets
     * PAYING, then reportPaymentResult sets ENDED, then updateResult sets PAID. Idle and terminal
     * states match no case, so extra calls do nothing.
     */
    private void next(SActivityBase base) {
        switch (mState) {
            case STATE_PAYING_STARTED:
                makeOrder(base);
                break;
            case STATE_MAKING_ORDER:
                makePayment(base);
                break;
            case STATE_PAYING:
                reportPaymentResult(base);
                break;
            case STATE_PAYING_ENDED:
                updateResult(base);
                break;
        }
    }

    /**
     * Writes mState directly rather than through setState, so the EventHandler is not told of this
     * jump.
     */
    private void next(SActivityBase base, int state) {
        mState = state;
        next(base);
    }

    public int getState() {
        return mState;
    }

    /**
     * 0 when no SDK is installed.
     */
    public int payLogoRes() {
        if (mPaySdk != null) return mPaySdk.payLogoRes();
        return 0;
    }

    public int getLastErr() {
        return mLastErr;
    }

    public String getLastErrMsg() {
        return mLastErrMsg;
    }

    public boolean paymentFailed() {
        return (mState == STATE_PAY_FAILED);
    }

    public boolean paymentCancelled() {
        return (mState == STATE_PAY_CANCELLED);
    }

    public boolean paymentFinished() {
        return (mState == STATE_PAID || mState == STATE_PAY_FAILED || mState == STATE_PAY_CANCELLED);
    }

    /**
     * With no purchase running, falls back to the item id persisted in SConfigsBase.
     */
    public int getItemId() {
        if (mPayment != null && mPayment.shopItem != null) return mPayment.shopItem.id;
        return SConfigsBase.getPayingItemId();
    }

    /**
     * Always persists the id, and also changes the current payment's item when one exists.
     */
    public void setItemId(int itemId) {
        SConfigsBase.setPayingItemId(itemId);
        if (mPayment != null && mPayment.shopItem != null) mPayment.shopItem.id = itemId;
    }

    /**
     * Empty string rather than null when no item is set.
     */
    public String getItemSku() {
        if (mPayment != null && mPayment.shopItem != null) return mPayment.shopItem.sku;
        return "";
    }

    /**
     * Ignored when no purchase is running. reportStatusChange needs the order id set here; without
     * it no status is posted, no callback runs and the chain does not advance.
     */
    public void setOrderInfo(String orderId, String orderType, String note, int orderTime) {
        if (mPayment != null) {
            mPayment.orderId = orderId;
            mPayment.orderType = orderType;
            mPayment.note = note;
            mPayment.orderTime = orderTime;
        }
    }

    public void setPaymentInfo(String paymentId, String paymentType, String paymentNo,
                               String note, long paymentTime) {
        if (mPayment != null) {
            mPayment.paymentId = paymentId;
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = note;
            mPayment.paymentTime = paymentTime;
        }
    }

    /**
     * Same as the five-argument form but leaves paymentId unchanged.
     */
    public void setPaymentInfo(String paymentType, String paymentNo, String note, long paymentTime) {
        if (mPayment != null) {
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = note;
            mPayment.paymentTime = paymentTime;
        }
    }

    // read platform prices in case of payment.needReadPlatformPrice() == true
    public void readPlatformPrices(SActivityBase base, SShopItem[] shopItems, SPaySdkBase.ReadPriceCallback callback) {
        // With no SDK the callback is never invoked.
        if (mPaySdk != null) mPaySdk.readPlatformPrices(base, shopItems, callback);
    }

    /**
     * Stores the HTTP API, group id and package name for later async use, then lets the SDK report
     * a result it got outside the chain. The code is mapped as 0 to "PYC", ERR_CANCELLED to "CNC"
     * and anything else to "PYF", and it is sent only if setAsyncPaymentInfo was called
     * beforehand.
     */
    public void onResume(SActivityBase base) {
        if (base == null || mPaySdk == null) return;
        mAsyncHttpApi = base.httpApi;
        mAsyncGid = SAppInfo.getGroupId(base);
        mAsyncPkg = base.getApplicationInfo().packageName;
        mPaySdk.onResume(base, (err, msg) -> {
            log("onResume: " + err + " " + (msg == null ? "" : msg));
            if (mAsyncPayment != null) {
                String pyc;
                if (err == 0) pyc = "PYC";
                else if (err == ERR_CANCELLED) pyc = "CNC";
                else pyc = "PYF";
                reportAsyncStatus(pyc);
            }
        });
    }

    private void makeOrder(SActivityBase base) {
        // The state is set before the SDK call so that next in the success callback reaches
        // makePayment; with no SDK the state stays MAKING_ORDER and nothing further happens.
        setState(STATE_MAKING_ORDER);
        if (mPaySdk != null) {
            SCoreApi.getInstance().shopLog("new order");
            mPaySdk.makeOrder(mPayment, base, (err, msg) -> {
                if (err == 0) {
                    next(base);
                } else {
                    log("Error: " + err + " " + msg);
                    payFailed(err, msg);
                }
            });
        }
    }

    private void makePayment(SActivityBase base) {
        setState(STATE_PAYING);
        // The server receives "PAY" before the SDK opens its payment step, and startMakePayment
        // runs only once that report succeeds; a failed report ends with ERR_STATE_REPORT_FAILED
        // instead.
        reportStatusChange(base, "PAY", null, () -> startMakePayment(base));
    }

    private void reportPaymentResult(SActivityBase base) {
        setState(STATE_PAYING_ENDED);
        String status;
        // Normally "PYC"; with DEBUG on, "PAY" is sent again.
        if (DEBUG) status = "PAY";
        else status = "PYC";
        String note = null;
        if (mPayment != null) {
            if (mPayment.needReadPlatformPrice() &&
                    !mPayment.getPriceString().isEmpty()) {
                note = mPayment.getPriceString();
            } else {
                note = mPayment.note;
            }
        }
        reportStatusChange(base, status, null, () -> next(base));
    }

    private void startMakePayment(SActivityBase base) {
        if (mPaySdk != null) {
            // On success the state is still PAYING, so next goes to reportPaymentResult. On error
            // the server gets "CNC" or "PYF" with the SDK message as note, and payFailed runs only
            // after that report succeeds; if the report fails, ERR_STATE_REPORT_FAILED is recorded
            // instead of the SDK code.
            mPaySdk.makePayment(base, (err, msg) -> {
                log("Error: " + err + " " + (msg == null ? "" : msg));
                if (err == 0) {
                    next(base);
                } else {
                    String status;
                    if (err == ERR_CANCELLED) status = "CNC";
                    else status = "PYF";
                    reportStatusChange(base, status, msg, () -> payFailed(err, msg));
                }
            });
        }
    }

    /**
     * Last step of the chain; it makes no server call.
     */
    private void updateResult(SActivityBase base) {
        setState(STATE_PAID);
    }

    private void reportAsyncStatus(String status) {
        // Any missing piece returns quietly and keeps mAsyncPayment, so a later onResume can try
        // again.
        if (mAsyncHttpApi == null) return;
        if (mAsyncGid == null || mAsyncGid.isEmpty()) return;
        if (mAsyncPkg == null || mAsyncPkg.isEmpty()) return;
        if (status == null || status.isEmpty()) return;
        if (mAsyncPayment == null) return;
        if (mAsyncPayment.shopItem == null || mAsyncPayment.shopItem.id <= 0) return;
        HashMap<String, String> params = new HashMap<>();
        // Nonzero means there is neither a stored account nor anonymous credentials, so nothing
        // can identify the user.
        if (putIdToken(params) != 0) return;
        params.put("gid", mAsyncGid);
        params.put("pkg", mAsyncPkg);
        params.put("siid", "" + mAsyncPayment.shopItem.id);
        params.put("status", status);
        if (mAsyncPayment.paymentType != null && !mAsyncPayment.paymentType.isEmpty())
            params.put("payment_type", mAsyncPayment.paymentType);
        if (mAsyncPayment.paymentNo != null && !mAsyncPayment.paymentNo.isEmpty())
            params.put("payment_no", mAsyncPayment.paymentNo);
        if (mAsyncPayment.note != null && !mAsyncPayment.note.isEmpty())
            params.put("note", mAsyncPayment.note);
        if (mAsyncPayment.paymentTime > 0)
            params.put("payment_time", "" + mAsyncPayment.paymentTime);
        mAsyncHttpApi.post("shop/asyncstatus", params,
                new SHttpApi.Callback() {
                    @Override
                    public void onDone(SHttpApi.Resp resp) {
                        log("asyncstatus onDone resp ");
                    }

                    @Override
                    public void onError(int err, String msg) {
                        log("asyncstatus onError err " + err + " " + msg);
                    }

                    @Override
                    public Class<?> getParseClass() {
                        return null;
                    }
                });
        // Cleared as soon as the request is sent, whatever the response, so each async payment is
        // reported at most once.
        clearAsyncPaymentInfo();
    }

    private void reportStatusChange(SActivityBase base,
                                    String status,
                                    String note,
                                    ReportDoneCallback callback) {
        // Every early return here skips both the callback and payFailed, leaving the state as it
        // was.
        if (base == null) return;
        if (status == null || status.isEmpty()) return;
        if (mPayment == null) return;
        if (mPayment.orderId == null || mPayment.orderId.isEmpty()) return;
        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != 0) return;
        params.put("gid", SAppInfo.getGroupId(base));
        params.put("pkg", base.getApplicationInfo().packageName);
        params.put("odr_id", mPayment.orderId);
        params.put("status", status);
        if (mPayment.orderType != null && !mPayment.orderType.isEmpty())
            params.put("type", mPayment.orderType);
        if (mPayment.paymentType != null && !mPayment.paymentType.isEmpty())
            params.put("payment_type", mPayment.paymentType);
        if (mPayment.paymentNo != null && !mPayment.paymentNo.isEmpty())
            params.put("payment_no", mPayment.paymentNo);
        else params.put("payment_no", SAppInfo.getVer(base));
        if (note != null && !note.isEmpty())
            params.put("note", note);
        base.httpApi.post("shop/setstatus", params, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("setstatus onDone resp ");
                if (callback != null) callback.onDone();
            }

            @Override
            public void onError(int err, String msg) {
                log("setstatus onError err " + err + " " + msg);
                // A report failure always overrides the current state with a failed state.
                payFailed(ERR_STATE_REPORT_FAILED, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Answers false for any missing precondition or HTTP error, and true only when the server
     * returns an odrId above 0.
     */
    private void checkItemWaitForPay(int itemId, CheckPurchasedIdCallback handler) {
        if (mAsyncHttpApi == null) {
            if (handler != null) handler.onDone(false);
            return;
        }
        if (mAsyncGid == null || mAsyncGid.isEmpty()) {
            if (handler != null) handler.onDone(false);
            return;
        }
        if (mAsyncPkg == null || mAsyncPkg.isEmpty()) {
            if (handler != null) handler.onDone(false);
            return;
        }
        if (itemId <= 0) {
            if (handler != null) handler.onDone(false);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != 0) {
            if (handler != null) handler.onDone(false);
            return;
        }
        params.put("gid", mAsyncGid);
        params.put("pkg", mAsyncPkg);
        params.put("siid", "" + itemId);
        mAsyncHttpApi.post("shop/chkwfp", params,
                new SHttpApi.Callback() {
                    @Override
                    public void onDone(SHttpApi.Resp resp) {
                        log("checkItemWaitForPay onDone resp ");
                        if (resp != null) {
                            // The cast relies on getParseClass returning ApiChkWfpResp.
                            ApiChkWfpResp wfpResp = (ApiChkWfpResp)resp;
                            log("tester Response odrId is " + wfpResp.body.odrId);
                            if (handler != null) handler.onDone(wfpResp.body.odrId > 0);
                        }
                    }

                    @Override
                    public void onError(int err, String msg) {
                        log("checkItemWaitForPay onError err " + err + " " + msg);
                        if (handler != null) handler.onDone(false);
                    }

                    @Override
                    public Class<?> getParseClass() {
                        return ApiChkWfpResp.class;
                    }
                });
    }

    private void payFailed(int err, String errMsg) {
        // The error is stored before the state change so that onStateUpdated can already read it
        // through getLastErr.
        mLastErr = err;
        mLastErrMsg = errMsg;
        if (err == ERR_CANCELLED) {
            setState(STATE_PAY_CANCELLED);
        } else {
            setState(STATE_PAY_FAILED);
        }
    }

    private void setState(int newState) {
        mState = newState;
        // This is the one place the handler is called; it runs synchronously inside whichever
        // callback changed the state.
        if (mEventHandler != null) mEventHandler.onStateUpdated(newState);
    }

    /**
     * Leaves the state unchanged until the SDK answers: success is recorded as ERR_CANCELLED, and
     * any other result as a failure carrying the SDK's own code.
     */
    public void cancel() {
        if (!mAvailable) return;
        if (mPaySdk != null) {
            mPaySdk.cancelPayment((err, msg) -> {
                if (err == 0) {
                    payFailed(ERR_CANCELLED, "Payment was manually cancelled.");
                } else {
                    log("Error: " + err + " " + msg);
                    payFailed(err, msg);
                }
            });
        }
    }

    public String paymentUnit() {
        String unit = "";
        if (mPaySdk != null) {
            unit = mPaySdk.paymentUnit();
        }
        return unit;
    }

    public void checkPurchasedId(int shopItemId, CheckPurchasedIdCallback callback) {
        checkItemWaitForPay(shopItemId, callback);
    }

    public void setSdk(SPaySdkBase sdk, Context c) {
        mPaySdk = sdk;
        // Availability is computed only here; passing a null SDK keeps the previous mAvailable
        // value.
        if (mPaySdk != null) mAvailable = mPaySdk.available(c);
    }

    public SPaySdkBase getSdk() {
        return mPaySdk;
    }

    /**
     * Returns 0 once id and token are added, 1 for a null map, and 2 when neither a stored account
     * nor anonymous credentials exist. The account is reloaded on every call and takes precedence
     * over the anonymous pair.
     */
    public int putIdToken(HashMap<String, String> postParams) {
        if (postParams == null) return 1;
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (acc.isEmpty()) {
            if (mAnoId <= 0 || mAnoToken == null || mAnoToken.isEmpty()) {
                return 2;
            }
            postParams.put("id", "" + mAnoId);
            postParams.put("token", mAnoToken);
        } else {
            postParams.put("id", "" + acc.id);
            postParams.put("token", acc.token);
        }
        return 0;
    }

    public interface ReportDoneCallback {
        void onDone();
    }

    /**
     * Parsed reply of shop/chkwfp; an odrId above 0 in body is read as a pending order for the
     * item.
     */
    public static class ApiChkWfpResp extends SHttpApi.Resp {
        public static class _Body {
            int odrId;
        }
        _Body body;

        private ApiChkWfpResp() {
        }
    }

    /**
     * Receives every value passed to setState, including the terminal ones.
     */
    public interface EventHandler {
        void onStateUpdated(int state);
    }

    public interface CheckPurchasedIdCallback {
        void onDone(boolean purchased);
    }

    private static void log(String text) {
        if (DEBUG) Log.d(TAG, text);
    }
}
