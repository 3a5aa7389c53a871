package com.selterix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.selterix.stubs.SelterixServer;
import com.sromku.simple.fb.SimpleFacebook;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the SDK's tests: a fresh SDK on a host activity that records what Unity gets, against
 * the stand-in server on this machine. Robolectric keeps one class loader, so every static of the
 * SDK is put back as it was before the first test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkCase {
    /**
     * Classes whose non-final statics are snapshotted once and restored before every test; SDK
     * state in a class left off this list carries from one test into the next.
     */
    private static final String[] STATEFUL = { "AppConfig", "Selterix", "SelterixManager", "NetworkManager",
            "Account", "FaceBookInstance", "UnitySender", "UnityController", "SelterixController", "GuestLoginDialog" };
    private static Map<Field, Object> sFirst;

    public static class HostActivity extends Activity implements UnityMessageListener {
        public final List<String[]> mReplies = new ArrayList<String[]>();

        @Override
        public void UnitySendMessage(String sObj, String sMethod, String sMsg) {
            mReplies.add(new String[] { sObj, sMethod, sMsg });
        }
    }

    protected HostActivity host;
    protected List<String[]> replies;
    private int mRead;

    @Before
    public void setUpSdk() throws Exception {
        // The server listens on the dev address's port so the SDK in dev mode reaches it; reset
        // drops data left by the previous test.
        SelterixServer.start(new URI(SelterixServerType.dev.getAddress()).getPort());
        SelterixServer.reset();
        SimpleFacebook.setStandInAccount(null, null);
        TwitterAuthClient.setStandInAccount(null);
        // Stopped before the restore below replaces the static reference to it, so the old manager
        // is not left running.
        if (NetworkManager.getInstance() != null) {
            NetworkManager.getInstance().quit();
        }
        // Taken only on the first setup, before any test has initialised the SDK, so the restored
        // values are the ones the classes start with.
        if (sFirst == null) {
            sFirst = new HashMap<Field, Object>();
            for (String sName : STATEFUL) {
                for (Field f : Class.forName("com.selterix.sdk." + sName).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        sFirst.put(f, f.get(null));
                    }
                }
            }
        }
        // Runs on every setup, including the first, and before initSelterix; the other order would
        // wipe what initSelterix sets.
        for (Map.Entry<Field, Object> e : sFirst.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        replies = host.mReplies;
        Selterix.setServerMode(SelterixServerType.dev);
        Selterix.initSelterix(host);
    }

    protected void send(String sCmd, String sJson) {
        Selterix.SendMsg(sCmd, sJson);
        idle();
    }

    /**
     * Runs only what is already queued on the main looper; network replies arriving later need
     * waitFor or settle.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, letting Volley deliver, until the condition holds; fails after 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives network threads time to deliver; idle then runs the callbacks they
            // posted to the main thread.
            Thread.sleep(10);
            idle();
        }
    }

    /** The next reply Unity gets. */
    protected String reply() throws Exception {
        waitFor(() -> replies.size() > mRead);
        // mRead only advances, so each reply is read once and in order; only the message, not the
        // object or method, is returned.
        return replies.get(mRead++)[2];
    }

    /** Lets every request in flight finish. */
    protected void settle() throws Exception {
        // A fixed pause of about 300 ms, 30 rounds of 10 ms each running the main looper; a
        // request slower than that is not waited for.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Calls a @JavascriptInterface method on the main thread as the page's script would. */
    protected void page(Object target, String sMethod, Object... args) throws Exception {
        // The first public method with that name and argument count wins; overloads of equal count
        // are not told apart by type.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(sMethod) && m.getParameterTypes().length == args.length) {
                // Needed when the target's class is not public, even though the method is.
                m.setAccessible(true);
                m.invoke(target, args);
                idle();
                return;
            }
        }
        fail("no page call " + sMethod);
    }

    /** InitSDK and a first Initialize through the terms and the guest login; gives the new muid. */
    protected String ready() throws Exception {
        send("InitSDK", "{\"gcd\":\"G1\"}");
        send("Initialize", "{\"obj\":\"Sdk\",\"method\":\"OnInit\"}");
        page(ShadowDialog.getLatestDialog(), "TermsAgree");
        // The login dialog appears only after the terms are agreed and the server has answered, so
        // it is waited for rather than idled.
        waitFor(() -> GuestLoginDialog.getInstance().isShowing());
        page(GuestLoginDialog.getInstance(), "GuestLogin");
        return new JSONObject(reply()).getJSONObject("data").getString("muid");
    }
}
