// Substituto do runtime do Capacitor (não se compila aqui): só o que a MainActivity usa.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * The bridge is ignored here, unlike Capacitor's client, which keeps it for serving requests.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
