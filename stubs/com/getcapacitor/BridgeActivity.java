// Substituto do runtime do Capacitor (não se compila aqui): só o que a MainActivity usa.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Here the WebView alone is the content view, whereas Capacitor's BridgeActivity inflates
        // its own layout around it.
        setContentView(webView);
        bridge = new Bridge(webView);
        // página inicial da app web, na origem do Capacitor
        webView.loadUrl("https://localhost/");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
