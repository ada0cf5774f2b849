/*
 * The chat screen that GarmeFen starts: one WebView with JavaScript enabled that opens the
 * intent's data URL. When the "garmefen.form" extra is present, its UTF-8 bytes are posted to
 * that URL; otherwise the URL is loaded.
 */
package io.garmefen.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

/** Native chat screen hosting the GarmeFen conversation. */
public final class GarmeFenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String chatUrl = getIntent().getDataString();
        String form = getIntent().getStringExtra("garmefen.form");
        if (form == null) webView.loadUrl(chatUrl);
        else webView.postUrl(chatUrl, form.getBytes(StandardCharsets.UTF_8));
    }
}
