/*
 * Hosts the app's Capacitor web view and hands whatever the page cannot show itself to Android.
 * onCreate installs LinksClient, which asks isExternal about each navigation. On a match it calls
 * openExternal; otherwise it defers to the bridge's routing. Downloads are queued with the system
 * download manager using the web view's cookies, and those cookies are flushed to storage whenever
 * the activity pauses.
 */
package com.tortador.equipa;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Links externos (WhatsApp, Google Maps, etc.) abrem na app correspondente.
        // O LinksClient estende o BridgeWebViewClient, pelo que a ponte Capacitor continua a funcionar.
        Bridge bridge = getBridge();
        // Runs after super.onCreate, which in BridgeActivity sets up the bridge that getBridge
        // returns here.
        bridge.setWebViewClient(new LinksClient(bridge));

        WebView webView = bridge.getWebView();
        // Ignora o ajuste de tamanho de letra que o Android aplica por definição.
        webView.getSettings().setTextZoom(100);
        // Ficheiros descarregados vão para a pasta Downloads; em caso de erro abrem fora da app
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // The download happens outside the web view, so the page's cookies and user agent
                // are copied onto the request; getCookie gives null when nothing is stored, and
                // the header is then left out.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                req.addRequestHeader("User-Agent", userAgent);
                // The name serves both as the notification title and as the file name under
                // Downloads.
                String nome = URLUtil.guessFileName(url, contentDisposition, mimetype);
                req.setTitle(nome);
                req.setMimeType(mimetype);
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, nome);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                Toast.makeText(this, getString(R.string.wt_downloading, nome),
                    Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any exception while building or queuing the request, such as from an unparsable
                // URL, falls back to offering the URL to another app.
                openExternal(Uri.parse(url));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // garante que os cookies ficam guardados se a app sair do ecrã
        CookieManager.getInstance().flush();
    }

    void openExternal(Uri uri) {
        try {
            Intent intent;
            // An intent: URI carries a serialized Intent, so it is parsed instead of being wrapped
            // in ACTION_VIEW. Clearing the component and selector leaves only the action and data
            // to choose the target app.
            if ("intent".equals(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // como num browser: sem componente nem seletor fixos
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.wt_no_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.wt_link_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** true se o URL deve abrir fora da app (WhatsApp, Maps, redes sociais). */
    static boolean isExternal(Uri uri) {
        // A missing scheme becomes an empty string, and anything other than http or https is
        // external. For example, about:blank has scheme "about" and so returns true.
        String sch = (uri.getScheme() == null) ? "" : uri.getScheme().toLowerCase();
        if (!sch.equals("http") && !sch.equals("https")) return true; // whatsapp:, tel:, mailto:, intent:…
        String host = (uri.getHost() == null) ? "" : uri.getHost().toLowerCase();
        String path = (uri.getPath() == null) ? "" : uri.getPath();
        return host.equals("wa.me")
            || host.endsWith("whatsapp.com")
            || host.startsWith("maps.")                       // maps.google.com, maps.app.goo.gl
            || host.equals("goo.gl")
            || host.equals("maps.app.goo.gl")
            || (host.endsWith("google.com") && path.startsWith("/maps")) // google.com + Maps
            || host.endsWith("waze.com")
            || host.equals("play.google.com")
            || host.endsWith("facebook.com")
            || host.endsWith("instagram.com")
            || host.endsWith("tiktok.com")
            || host.endsWith("youtube.com")
            || host.equals("youtu.be")
            || host.endsWith("linkedin.com")
            || host.endsWith("livroreclamacoes.pt"); // reclamações
    }

    /**
     * A non-static inner class, so it can call the activity's openExternal.
     */
    class LinksClient extends BridgeWebViewClient {
        LinksClient(Bridge bridge) { super(bridge); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (isExternal(url)) {
                openExternal(url);
                // Returning true cancels the load, so the web view keeps showing the current page.
                return true; // tratado fora da WebView
            }
            return super.shouldOverrideUrlLoading(view, request); // lógica da ponte
        }
    }
}
