/*
 * What the app's tests share: a fresh start (the singletons and settings that outlive a test in
 * the same JVM, some keeping a server prefix, are cleared, then the settings are loaded for this
 * test's application), the replacement server with slib.server pointing at it, and running the
 * main looper.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SQAnalyse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.ApiServer;

final class AppState {
    private AppState() {
    }

    static void reset() {
        ReflectionHelpers.setStaticField(DataController.class, "sDataController", null);
        ReflectionHelpers.setStaticField(SConfigsBase.class, "sSp", null);
        ReflectionHelpers.setStaticField(LocalImagesTask.class, "sLocalImagesTask", null);
        ReflectionHelpers.setStaticField(SyncTask.class, "sSyncTask", null);
        ReflectionHelpers.setStaticField(SQqSdk.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SQAnalyse.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SCoreApi.class, "sInstance", null);
        Configs.load(RuntimeEnvironment.getApplication());
    }

    /** A replacement server on a free loopback port, which the app's posts then go to. */
    static ApiServer startServer() throws IOException {
        ApiServer server = new ApiServer(0, "");
        System.setProperty(SAppInfo.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/api/");
        return server;
    }

    static void stopServer(ApiServer server) {
        System.clearProperty(SAppInfo.SERVER_PROPERTY);
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper every 10 ms, at most tries times, until cond holds; then asserts it. */
    static void waitFor(int tries, BooleanSupplier cond) throws Exception {
        for (int i = 0; i < tries && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    static void waitFor(BooleanSupplier cond) throws Exception {
        waitFor(500, cond);
    }
}
