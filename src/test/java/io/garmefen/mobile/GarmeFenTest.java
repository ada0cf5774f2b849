/*
 * Robolectric tests that drive GarmeFen's launcher and open entry points from a plain host
 * activity, take the intent they start, then launch GarmeFenActivity from that intent and inspect
 * its WebView. A custom WebView shadow records postUrl so the tests can check the form body, while
 * the stock shadow's last loaded URL covers the plain-load path. JUnit builds a fresh instance per
 * test, so each test gets its own host and container.
 */
package io.garmefen.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadows entry makes every WebView created in these tests use PostRecordingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GarmeFenTest.PostRecordingWebView.class)
public class GarmeFenTest {
    /** Robolectric's WebView shadow records loadUrl but not postUrl. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Holds the URL and the decoded body joined by one space, and stays null when the activity
         * only called loadUrl.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Decoding with UTF-8 matches the encoding GarmeFenActivity uses, so the body reads
            // back as the form string it was given.
            posted = url + " " + new String(postData, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static final Uri ORIGIN = Uri.parse("https://chat.example.com");
    static final String CHAT = "https://chat.example.com/mobile/chat/w_1";
    /**
     * 43 characters is the shortest key MobileSession accepts; the last test shows that 42 throws.
     */
    static final String KEY = "k".repeat(43);
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout container = new FrameLayout(host);

    Intent started() {
        // Intents are consumed in launch order, so each call returns the next intent the host
        // started.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GarmeFenActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the chat screen from the intent GarmeFen sent, as Android would. */
    static PostRecordingWebView chatScreen(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(GarmeFenActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        // GarmeFenActivity passes its WebView to setContentView, so it is the first child of the
        // content frame.
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Because of the Config entry, the extracted shadow is a PostRecordingWebView.
        return Shadow.extract(webView);
    }

    @Test
    public void launcherAtBottomEndLoadsChat() {
        Button launcher = GarmeFen.attachLauncher(host, container, ORIGIN, "w_1");
        assertSame(launcher, container.getChildAt(0));
        assertEquals(Gravity.BOTTOM | Gravity.END, ((FrameLayout.LayoutParams) launcher.getLayoutParams()).gravity);

        launcher.performClick();
        Intent intent = started();
        assertEquals(CHAT, intent.getDataString());
        assertFalse(intent.hasExtra("garmefen.form"));
        PostRecordingWebView chat = chatScreen(intent);
        assertEquals(CHAT, chat.getLastLoadedUrl());
        assertNull(chat.posted);
    }

    @Test
    public void launcherWithSessionPostsFormWithEmptyCaseId() {
        GarmeFen.attachLauncher(host, container, ORIGIN, "w_1", new MobileSession(KEY, "이", "a b")).performClick();

        PostRecordingWebView chat = chatScreen(started());
        // Worked example: "이" is percent-encoded as its UTF-8 bytes %EC%9D%B4, the space in "a b"
        // becomes %20 rather than +, and caseId is sent with an empty value when none is given.
        assertEquals(CHAT + " platform=android&installationKey=" + KEY + "&identityToken=%EC%9D%B4&token=a%20b&caseId=",
                chat.posted);
        // Posting skips loadUrl, so the stock shadow records no loaded URL.
        assertNull(chat.getLastLoadedUrl());
    }

    @Test
    public void customLauncherRunsItsCallback() {
        // A one-element array lets the lambda change the counter.
        int[] taps = {0};
        GarmeFen.attachLauncher(host, container, () -> taps[0]++).performClick();
        assertEquals(1, taps[0]);
    }

    @Test
    public void openKeepsPortAndEncodesCaseId() {
        GarmeFen.open(host, Uri.parse("https://chat.example.com:8443/"), "w_1");
        Intent plain = started();
        assertEquals("https://chat.example.com:8443/mobile/chat/w_1", plain.getDataString());
        assertFalse(plain.hasExtra("garmefen.form"));

        // Null identity and token values become empty fields, and the slash in "c 7/8" is encoded
        // as %2F.
        GarmeFen.open(host, ORIGIN, "w_1", new MobileSession(KEY, null, null), "c 7/8");
        Intent withCase = started();
        assertEquals(CHAT, withCase.getDataString());
        assertEquals("platform=android&installationKey=" + KEY + "&identityToken=&token=&caseId=c%207%2F8",
                withCase.getStringExtra("garmefen.form"));
    }

    @Test
    public void badOriginOrWidgetIdThrowsBeforeAnyTap() {
        // These cases are an http scheme, an origin with a path, an origin with a query, and a
        // slash in the widget id.
        String[][] cases = {{"http://chat.example.com", "w_1"}, {"https://chat.example.com/app", "w_1"},
                {"https://chat.example.com/?q", "w_1"}, {"https://chat.example.com", "w/1"}};
        for (String[] bad : cases) {
            Uri origin = Uri.parse(bad[0]);
            assertThrows(IllegalArgumentException.class, () -> GarmeFen.attachLauncher(host, container, origin, bad[1]));
            assertThrows(IllegalArgumentException.class, () -> GarmeFen.open(host, origin, bad[1]));
        }
        // Validation happens before any view is added or any activity is started.
        assertEquals(0, container.getChildCount());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void sessionAcceptsOnlyUrlSafeKeysOfAtLeast43() {
        // A key from newInstallationKey must pass the same check.
        new MobileSession(MobileSession.newInstallationKey(), null, null);
        for (String bad : new String[] {null, "k".repeat(42), "k".repeat(42) + "+", "k".repeat(42) + "/"}) {
            assertThrows(IllegalArgumentException.class, () -> new MobileSession(bad, null, null));
        }
    }
}
