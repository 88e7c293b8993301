/*
 * Base class for the app tests. Before each test it makes sure the local LeanCloud and redeem
 * servers are running, points the app at them through system properties, clears the Huawei account
 * and clears the shared call log. start() builds a fresh AppActivity as on a cold launch. The
 * await helpers poll until the game has received a call or shown a toast, running the main looper
 * between tries, and fail after ten seconds.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.game.ShadowAppActivity;
import stub.leancloud.LeanCloudServer;
import stub.redeem.RedeemServer;

/** Starts AppActivity as the game would, against the stand-ins, and waits for what the game receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * This is the static list that ShadowAppActivity fills. It outlives every activity, so it must
     * be cleared for each test, which resetGame does.
     */
    protected static final List<String> calls = ShadowAppActivity.calls;
    protected LeanCloudServer leanCloud;

    @Before
    public void resetGame() throws Exception {
        leanCloud = LeanCloudServer.get();
        // Must be set before start(), because onCreate reads it when it configures the SDK.
        System.setProperty("leancloud.server", leanCloud.url());
        System.setProperty("redeem.url", RedeemServer.url());
        // Cleared so that an account from an earlier test cannot sign in; start() sets it again
        // only for a non-null account.
        System.clearProperty("huawei.account");
        calls.clear();
    }

    /** Starts the program anew: AppActivity on this channel, signed in to this Huawei account (none: sign-in fails). */
    protected AppActivity start(String channel, String account) {
        // Drops the save singleton so that the new activity gets its own LeanCloudSaveUtil rather
        // than one bound to an earlier activity.
        LeanCloudSaveUtil.instance = null;
        if (account != null) {
            System.setProperty("huawei.account", account);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The channel is written into the app's meta-data before the activity is built, so
        // getLemonjamChannel sees it from onCreate on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("LEMONJAM_CHANNEL", channel);
        // setup() runs onCreate through onResume, so sign-in and linking start inside this call.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    protected static void await(String call) {
        await(() -> calls.contains(call), "the game to receive " + call + ", got " + calls);
    }

    protected static void awaitToast(String part) {
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part),
                "a toast with " + part + ", got " + ShadowToast.getTextOfLatestToast());
    }

    protected static void await(BooleanSupplier condition, String what) {
        // Ten-second deadline. Each pass runs pending main-looper tasks, such as toasts posted
        // with runOnUiThread, then sleeps 20 ms so that background network threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
