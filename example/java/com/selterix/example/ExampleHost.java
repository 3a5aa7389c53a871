package com.selterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selterix.sdk.Selterix;
import com.selterix.sdk.SelterixServerType;
import com.selterix.sdk.UnityMessageListener;
import com.selterix.stubs.SelterixServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host, run under Robolectric by `mvn -q -Pexample test`. It does the Unity game's part
 * and no more: its activity takes the SDK's replies as Unity would, it sends the start-up commands,
 * and it does the pages' part (the terms and login pages) by calling their App.xxx methods as their
 * scripts would. The stand-in Selterix server runs on this machine at the dev address.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The game's activity: every reply goes on to Unity's UnitySendMessage. */
    public static class GameActivity extends Activity implements UnityMessageListener {
        /**
         * Counts every reply since the activity was built, so await and command compare running
         * totals, not replies per command.
         */
        private int mReplies;

        @Override
        public void UnitySendMessage(String sObj, String sMethod, String sMsg) {
            mReplies++;
            System.out.println("Unity <- " + sObj + "." + sMethod + " : " + sMsg);
            UnityPlayer.UnitySendMessage(sObj, sMethod, sMsg);
        }
    }

    private GameActivity mGame;

    @Test
    public void run() throws Exception {
        // The server listens on the port of the dev address, which is where the SDK's dev mode
        // sends its requests.
        SelterixServer.start(new URI(SelterixServerType.dev.getAddress()).getPort());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mGame = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = mGame;
        mGame.registerReceiver(Selterix.getNetworkReceiver(), Selterix.getIntentFilter());
        Selterix.initSelterix(mGame);
        Selterix.initFacebook("example-app", "example");
        Selterix.initTwitter("example-key", "example-secret");

        // The counts are running totals: InitSDK and Initialize add no reply of their own, so each
        // waits for the same total as the command before it.
        command("SetGameEnvironment", "{\"obj\":\"Sdk\",\"method\":\"OnSetGameEnvironment\",\"type\":\"dev\"}", 1);
        command("InitSDK", "{\"gcd\":\"EXAMPLE01\"}", 1);
        command("InitializeCheck", "{\"obj\":\"Sdk\",\"method\":\"OnInitializeCheck\"}", 2);
        command("Initialize", "{\"obj\":\"Sdk\",\"method\":\"OnInitialize\"}", 2);
        pageCall("TermsAgree");
        pageCall("GuestLogin");
        await(3);
    }

    private void command(String sCmd, String sParams, int nReplies) throws Exception {
        System.out.println("Unity -> " + sCmd + " " + sParams);
        Selterix.SendMsg(sCmd, sParams);
        await(nReplies);
    }

    /** Lets the main looper run until Unity has had this many replies. */
    private void await(int nReplies) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds, before the run gives up.
        for (int i = 0; i < 1000 && mGame.mReplies < nReplies; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (mGame.mReplies < nReplies) {
            throw new IllegalStateException("no reply from the SDK");
        }
    }

    /** Waits for the dialog whose page offers the call, then makes it as the page's script would. */
    private void pageCall(String sName) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing counts; findWebView searches its decor view for the
            // page.
            WebView webView = dialog != null && dialog.isShowing() ? findWebView(dialog.getWindow().getDecorView()) : null;
            Object app = webView == null ? null : shadowOf(webView).getJavascriptInterface("App");
            if (app != null) {
                for (Method m : app.getClass().getMethods()) {
                    // Only methods marked @JavascriptInterface count, because those are the only
                    // ones a page script can reach.
                    if (m.getName().equals(sName) && m.isAnnotationPresent(JavascriptInterface.class)) {
                        System.out.println("page -> App." + sName + "()");
                        // The interface object's class may not be public, and invoke would then
                        // fail without this.
                        m.setAccessible(true);
                        m.invoke(app);
                        // Runs whatever the call posted to the main looper before the next step
                        // starts.
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("no page offers App." + sName);
    }

    /**
     * Depth-first search; the first WebView found wins.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
