/*
 * Runs Google sign-in through the Jetpack Credential Manager and stores the resulting account as
 * an SUserAcc. Callers reach it only through the public signInCb, whose onStart must run first to
 * create the shared static CredentialManager; until then, signIn and logout return without doing
 * anything. signIn builds a request with a client id chosen by the app's group id, and the manager
 * delivers success or failure on the single worker executor. handleSignInResult reads the Google
 * ID token credential, pulls the account id out of the token and saves the account, and every
 * outcome reaches the event handler by a post through SHandler rather than from the worker thread.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SGoogleSignIn {
    private static final String TAG = "SGoogleSignIn";
    /**
     * When false, log() drops every message, including the ID token and decoded payload logged
     * during sign-in.
     */
    private static final boolean DEBUG = false;
    /**
     * Set by onStart and shared by signIn and logout; it stays null until onStart runs, and each
     * later onStart replaces it.
     */
    private static CredentialManager mCm;
    /**
     * One worker thread for every Credential Manager callback, rather than a new one per call.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private static void log(String data) {
        if (DEBUG) Log.w(TAG, data);
    }

    /**
     * Runs on sExecutor; the handler gets the exception's text as its message, and a null handler
     * is checked inside the posted task, so nothing is reported in that case.
     */
    private static void handleSignInFailure(GetCredentialException e, final SGoogle.EventHandler eventHandler) {
        log("GetCredentialException: " + e);
        new SHandler().post(() -> {
            if (eventHandler != null) {
                eventHandler.onError("error", "" + e);
            }
        });
    }

    /**
     * Runs on sExecutor after a successful getCredentialAsync. Only a CustomCredential of the
     * Google ID token type leads to onLoggedIn; any other credential gets onError with "no account
     * info".
     */
    private static void handleSignInResult(GetCredentialResponse result, final SGoogle.EventHandler eventHandler) {
        log("handleSignInResult");
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            if (credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                log("handleSignInResult->GoogleIdTokenCredential");
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                Uri profileUri = googleIdTokenCredential.getProfilePictureUri();
                String name = googleIdTokenCredential.getDisplayName();
                String id = googleIdTokenCredential.getId();
                googleIdTokenCredential.getFamilyName();
                googleIdTokenCredential.getGivenName();
                String siAvatar = "";
                if (profileUri != null) siAvatar = profileUri.toString();

                String idToken = googleIdTokenCredential.getIdToken();
                log("GoogleIdTokenCredential idToken: " + idToken);
                String personId = "";
                try {
                    // Pull the "sub" claim out of the token's payload part
                    String[] split = idToken.split("\\.");
                    String payload = split[1];
                    // Decodes the middle segment of the dot-separated ID token, which is in the
                    // URL-safe Base64 alphabet. Any failure here, such as fewer than two segments or
                    // bad Base64, is caught below and leaves personId empty.
                    byte[] decodeBytes = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING);
                    payload = new String(decodeBytes, StandardCharsets.UTF_8);
                    log("GoogleIdTokenCredential payload: " + payload);

                    // Example: for the payload {"iss":"a","sub":"123"} the quoted key starts at
                    // 11, adding its 5 characters gives 16, the next quote is at 17 so start
                    // becomes 18, the closing quote is at 21, and substring(18, 21) yields "123".
                    int index = payload.indexOf("\"sub\"");
                    index += 5;
                    log("GoogleIdTokenCredential index of sub: " + index);
                    int start = payload.indexOf("\"", index);
                    start++;
                    log("GoogleIdTokenCredential start: " + start);
                    int end = payload.indexOf("\"", start);
                    log("GoogleIdTokenCredential end: " + end);
                    personId = payload.substring(start, end);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }

                log("GoogleIdTokenCredential personId: " + personId);

                // If extraction threw or produced an empty string, the credential's id is used as
                // the account id instead.
                if (personId.isEmpty()) {
                    personId = id;
                }

                log("GoogleIdTokenCredential id: " + personId);
                // The credential id is stored as email and, on fallback, also as siid; save() runs
                // before the post, so the account is already stored when onLoggedIn is called.
                SUserAcc info = new SUserAcc();
                info.type = "gg";
                info.siid = personId;
                info.sitoken = "unknown";
                info.siname = name;
                info.email = id;
                info.siavatar = siAvatar;
                info.save();

                new SHandler().post(() -> {
                    if (eventHandler != null) {
                        eventHandler.onLoggedIn();
                    }
                });
            } else {
                // Catch any unrecognized credential type here.
                log("Unexpected type of credential");
                new SHandler().post(() -> {
                    if (eventHandler != null) {
                        eventHandler.onError("error", "no account info");
                    }
                });
            }
        } else {
            // Catch any unrecognized credential type here.
            log("Unexpected type of credential");
            new SHandler().post(() -> {
                if (eventHandler != null) {
                    eventHandler.onError("error", "no account info");
                }
            });
        }
    }

    /**
     * Asks Credential Manager to clear its credential state; the outcome is only logged, no event
     * handler is told, and the saved SUserAcc is not touched here.
     */
    private static void logout(SActivityBase activity) {
        if (mCm == null || activity == null) return;

        log("clearCredentialStateAsync");
        mCm.clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                new CancellationSignal(),
                sExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        log("ClearCredentialException: " + e);
                    }

                    @Override
                    public void onResult(@NonNull Void result) {
                        log("clearCredentialStateAsync done.");
                    }
                }
        );
    }

    /**
     * Must be called before signIn or logout; the given context is the one passed to
     * CredentialManager.create.
     */
    private static void onStart(Context context) {
        mCm = CredentialManager.create(context);
    }

    /**
     * Maps the app's group id to a web client id; groups "1" to "3" have entries, and any other
     * group, or a null activity, yields an empty string.
     */
    private static String getClientId(SActivityBase activity) {
        String id = "";
        if (activity == null) return id;

        String groupId = SAppInfo.getGroupId(activity);
        switch (groupId) {
            case "1":
                id = "YOUR_GROUP1_CLIENT_ID.apps.googleusercontent.com";
                break;
            case "2":
                id = "YOUR_GROUP2_CLIENT_ID.apps.googleusercontent.com";
                break;
            case "3":
                id = "YOUR_GROUP3_CLIENT_ID.apps.googleusercontent.com";
                break;
        }

        return id;
    }

    private static void signIn(final SActivityBase activity, final SGoogle.EventHandler eventHandler) {
        if (mCm == null || activity == null) return;
        String gClientId = getClientId(activity);
        // With no client id, sign-in ends here without calling the event handler, so the caller
        // gets neither onLoggedIn nor onError.
        if (gClientId.isEmpty()) return;

        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(gClientId)
                        .build();
        GetCredentialRequest signInRequest =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(signInWithGoogleOption)
                        .build();

        log("getCredentialAsync");
        // The activity is passed as the context for the sign-in UI; the new CancellationSignal is
        // not kept, so this class cannot cancel the request.
        mCm.getCredentialAsync(
                activity,
                signInRequest,
                new CancellationSignal(),
                sExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        handleSignInFailure(e, eventHandler);
                    }

                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignInResult(result, eventHandler);
                    }
                }
        );
    }

    /**
     * The only non-private member; each method forwards to the matching private static method, so
     * every caller shares the same mCm and executor.
     */
    public static SGoogle.SignInCb signInCb = new SGoogle.SignInCb() {
        @Override
        public void signIn(SActivityBase activity, SGoogle.EventHandler eventHandler) {
            SGoogleSignIn.signIn(activity, eventHandler);
        }

        @Override
        public void logout(SActivityBase activity) {
            SGoogleSignIn.logout(activity);
        }

        @Override
        public void onStart(Context context) {
            SGoogleSignIn.onStart(context);
        }
    };
}
