package com.velsadex.qdiary.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.opensdk.SWechat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /** The intent WeChat sends back to the app's pay entry: the SDK's extras and its checksum. */
    private static Intent payResponse(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle b = new Bundle();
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
        SActivityBase host = Robolectric.buildActivity(SActivityBase.class).setup().get();
        // WeChat is not installed here: the pay UI reports that at once and keeps the handler.
        SWechat.getInstance().launchPayUi(host, (err, msg) -> got.add(err + " " + msg));
        got.clear();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(errCode)).setup().get();
        assertTrue(entry.isFinishing());
        return got;
    }

    @Test
    public void paidResponseReachesPayHandler() {
        assertEquals(List.of("0 "), payAndAnswer(0));
    }

    @Test
    public void cancelAndSignatureErrorsKeepTheirCodes() {
        assertEquals(List.of("1 Cancelled by user."), payAndAnswer(-2));
        assertEquals(List.of("202 signature error, unauthorized appid, wrong appid, etc."), payAndAnswer(-1));
    }
}
