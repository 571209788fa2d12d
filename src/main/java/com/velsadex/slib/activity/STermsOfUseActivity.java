/*
 * Shows a terms screen with links to the terms of use and the privacy policy, plus a consent-form
 * entry. Each link builds a URL from the API prefix, a page name and the query string from
 * urlParams, then opens it in SBrowserActivity. The consent entry calls the shared main callback,
 * and its visibility is refreshed on each resume from whether that callback reports the form as
 * obtained.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.info.SAppInfo;

public class STermsOfUseActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "STermsOfUseActivity";

    /**
     * Returns parameters that each begin with "&" so they can be appended after an existing
     * "?page=..." query, for example "&gid=...&theme=dk" in dark mode; "m" or "a" marks whether
     * the app uses its major name.
     */
    public static String urlParams(Context context) {
        String theme = SActivityBase.sInDarkMode ? "dk" : "lt";
        return "&gid=" + SAppInfo.getGroupId(context) +
                "&pkg=" + context.getApplicationInfo().packageName +
                "&chn=" + SAppInfo.getChannel(context) +
                "&lang=" + SAppInfo.getLang() +
                "&n=" + (SAppInfo.isMajorName(context) ? "m" : "a") +
                "&theme=" + theme;
    }

    private void showConsentForm() {
        // Reads the static callback into a local once, so the null check and the call use the same
        // value.
        SMainCb mainCb = sMainCb;
        if (mainCb != null) {
            mainCb.showConsentForm(this);
        }
    }

    private void updateConsentForm() {
        View tv = findViewById(R.id.slib_tua_tv_consent_form);
        View v = findViewById(R.id.slib_tua_v_consent_form_line);

        boolean visibility = false;
        SMainCb mainCb = sMainCb;
        // The consent entry and its divider stay hidden when there is no callback or the form has
        // not been obtained.
        if (mainCb != null && mainCb.isConsentFormObtained(this)) {
            visibility = true;
        }

        if (visibility) {
            tv.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;
        setContentView(R.layout.slib_activity_terms_of_use);

        View buttonBack = findViewById(R.id.slib_tua_sib_back);
        buttonBack.setOnClickListener(l -> {
            // Result code 2 is returned to the caller when the user leaves with the back button.
            setResult(2);
            finish();
        });

        String prefix = SAppInfo.getApiUrlPrefix(this);

        View userTerms = findViewById(R.id.slib_tua_tv_user_terms);
        userTerms.setOnClickListener(l -> {
            String title = getString(R.string.slib_user_terms);
            String uri = prefix + "groups/web?page=tos" + urlParams(this);
            // replace changes every "www" in the whole string, including any in the appended
            // parameters, not only the host.
            uri = uri.replace("www", "usc");
            SBrowserActivity.startActivity(this, title, uri, "", uri);
        });

        View privacyPolicy = findViewById(R.id.slib_tua_tv_privacy_policy);
        privacyPolicy.setOnClickListener(l -> {
            String title = getString(R.string.slib_privacy_policy);
            String uri = prefix + "groups/web?page=privacy" + urlParams(this);
            uri = uri.replace("www", "usc");
            SBrowserActivity.startActivity(this, title, uri, "", uri);
        });

        View consentForm = findViewById(R.id.slib_tua_tv_consent_form);
        consentForm.setOnClickListener(l -> {
            showConsentForm();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the entry shows up after the user returns from the consent form.
        updateConsentForm();
    }

    private static void log(String text) {
    }
}
