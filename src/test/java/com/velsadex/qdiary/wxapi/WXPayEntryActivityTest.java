/*
 * Feeds WXPayEntryActivity intents shaped like WeChat's replies and checks where their results go.
 * Pay results must reach the handler given to SWechat.launchPayUi, and sign-in results must reach
 * SWechat's event handler. Pay tests register a handler first, then build the entry activity from
 * a PayResp intent, which must finish at once. Sign-in tests either send a SendAuth response
 * through the entry activity or call WxMsgHandler.handleMessage directly with web API replies. The
 * event handler lives on the SWechat singleton, so it is cleared after each test.
 */
package com.velsadex.qdiary.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.opensdk.SWxEntryActivityBase.WxMsgHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /** The intent WeChat sends back to the app's entry: the SDK's extras and its checksum. */
    private static Intent response(BaseResp resp) {
        Bundle b = new Bundle();
        // The response writes its own SDK fields into the bundle, and the message extras are added
        // on top of them.
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int ver = 0x28000000;
        return new Intent().putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", ver)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, ver, pkg));
    }

    private static List<String> payAndAnswer(int errCode) {
        List<String> got = new ArrayList<>();
        // A bare base activity is needed as the host that launchPayUi is called from.
        SActivityBase host = Robolectric.buildActivity(SActivityBase.class).setup().get();
        // WeChat is not installed here: the pay UI reports that at once and keeps the handler.
        SWechat.getInstance().launchPayUi(host, (err, msg) -> got.add(err + " " + msg));
        // Drops what launchPayUi reported at once, so the list holds only the answer to the reply
        // below.
        got.clear();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // Building the entry activity from the reply delivers the PayResp, and the activity must
        // finish right after.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, response(resp)).setup().get();
        assertTrue(entry.isFinishing());
        return got;
    }

    @Test
    public void paidResponseReachesPayHandler() {
        // Success arrives as code 0 with an empty message.
        assertEquals(List.of("0 "), payAndAnswer(0));
    }

    @Test
    public void cancelAndSignatureErrorsKeepTheirCodes() {
        // The handler receives the app's own codes, not WeChat's: a cancel (-2) becomes 1, and -1
        // becomes 202, each with its own message.
        assertEquals(List.of("1 Cancelled by user."), payAndAnswer(-2));
        assertEquals(List.of("202 signature error, unauthorized appid, wrong appid, etc."), payAndAnswer(-1));
    }

    /**
     * User info JSON; the %s slot takes an optional extra field such as the union id.
     */
    private static final String USER_INFO = "{\"openid\":\"o1\",\"nickname\":\"张三\",\"sex\":1,\"province\":\"\","
            + "\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"\"%s}";

    /**
     * Installs an event handler that logs sign-ins and error ids into the returned list.
     */
    private static List<String> signInEvents() {
        List<String> got = new ArrayList<>();
        SWechat.getInstance().setEventHandler(new SWechat.EventHandler() {
            public void onLoggedIn() { got.add("signed in"); }
            public void onError(String errId, String errText) { got.add("error " + errId); }
        });
        return got;
    }

    /** A reply of WeChat's web API as SWxNetworkUtil hands it over: its UTF-8 bytes read as ISO-8859-1. */
    private static void reply(WxMsgHandler handler, int what, String body) {
        Message msg = Message.obtain(handler, what);
        // The nickname holds non-ASCII text, so the later check that it is saved intact shows the
        // handler undoes this re-encoding.
        msg.getData().putString("result", new String(body.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        handler.handleMessage(msg);
    }

    @After
    public void dropSignInHandler() {
        SWechat.getInstance().setEventHandler(null);
    }

    @Test
    public void cancelledSignInReportsAndUnmarksAccount() {
        List<String> got = signInEvents();
        SUserAcc acc = new SUserAcc();
        // A saved account marked as WeChat; the cancel must clear its type and report error -2.
        acc.type = "wx";
        acc.save();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXPayEntryActivity.class, response(resp)).setup();
        acc.load();
        assertEquals("", acc.type);
        assertEquals(List.of("error -2"), got);
    }

    @Test
    public void failedTokenOrUserInfoReachesLoginHandler() {
        List<String> got = signInEvents();
        WxMsgHandler handler = new WxMsgHandler(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get());
        // A token error (message 1) and user info without a union id (message 4) each reach
        // onError with the id "error".
        reply(handler, 1, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        reply(handler, 4, String.format(USER_INFO, "")); // no union id
        assertEquals(List.of("error error", "error error"), got);
    }

    @Test
    public void userInfoIsSavedAfterEntryScreenIsGone() {
        List<String> got = signInEvents();
        // A handler with no activity stands for an entry screen that is already gone. The user
        // info is still saved: type wx, the union id as siid and the nickname as siname.
        reply(new WxMsgHandler(null), 4, String.format(USER_INFO, ",\"unionid\":\"u1\""));
        SUserAcc acc = new SUserAcc();
        acc.load();
        assertEquals("wx u1 张三", acc.type + " " + acc.siid + " " + acc.siname);
        assertEquals(List.of("signed in"), got);
    }
}
