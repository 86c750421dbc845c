/*
 * Robolectric tests that build MainActivity through its full lifecycle and check how its WebView
 * handles links and downloads. Links to a fixed set of external hosts and schemes must start an
 * ACTION_VIEW activity with FLAG_ACTIVITY_NEW_TASK, while the app's own pages load in place.
 * Downloads must be queued in DownloadManager with the page's cookie and user agent. URIs that
 * cannot be queued are opened outside the app instead, and failures show toasts.
 */
package com.tortador.equipa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the bridge and its WebView exist before
        // getBridge() is called. @Before repeats this for every test, so each test gets a fresh
        // activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    // pedido da WebView para um URL
    private static WebResourceRequest pedido(String url) {
        // Every method of the proxy returns the parsed Uri, so it only serves code that reads
        // getUrl().
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void arranca() {
        assertSame(webView, shadowOf(activity).getContentView());
        // Text zoom is a percentage, so 100 means page text is not scaled.
        assertEquals(100, webView.getSettings().getTextZoom());
        // The client must be MainActivity's own subclass, not the plain client the bridge stub
        // would otherwise leave in place.
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.LinksClient);
    }

    @Test
    public void linksExternosAbremNaApp() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the WebView does not load the link itself; instead an ACTION_VIEW
        // activity must have been started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, pedido("https://wa.me/351912345678")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://wa.me/351912345678"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Returning false lets the app's own page load inside the WebView, and no activity may be
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, pedido("https://equipa.tortador.pt/agenda")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void descargasVaoParaDownloads() {
        String url = "https://equipa.tortador.pt/ficheiros/escala";
        // The cookie stored for this URL is expected to reappear as the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sessao=abc");
        // The title and file name must come from the Content-Disposition filename, not from the
        // URL's last segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Navegador/1.0",
            "attachment; filename=\"escala.pdf\"", "application/pdf", 100);

        ShadowDownloadManager downloads =
            shadowOf((DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest sreq = shadowOf(downloads.getRequest(0));
        assertEquals("escala.pdf", sreq.getTitle());
        assertEquals("application/pdf", sreq.getMimeType());
        // The comparison depends on header order, Cookie before User-Agent, and on the shadow's
        // Pair formatting.
        assertEquals("[Pair{Cookie sessao=abc}, Pair{User-Agent Navegador/1.0}]",
            sreq.getRequestHeaders().toString());
        assertTrue(sreq.getDestination().getPath().endsWith("/Download/escala.pdf"));
        assertEquals("A transferir escala.pdf…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void regrasDosLinksExternos() {
        for (String url : new String[] {"whatsapp://send?text=ola", "HTTPS://WA.ME/1",
                "https://api.whatsapp.com/send", "https://maps.app.goo.gl/x",
                "https://www.google.com/maps/place/x", "https://youtu.be/x"}) {
            assertTrue(url, MainActivity.isExternal(Uri.parse(url)));
        }
        // A google.com URL counts only with a maps path; "maps" in the query string is not enough.
        for (String url : new String[] {"https://equipa.tortador.pt/", "https://www.google.com/search?q=maps"}) {
            assertFalse(url, MainActivity.isExternal(Uri.parse(url)));
        }
    }

    @Test
    public void abrirForaDaApp() {
        activity.openExternal(Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.exemplo.leitor;component=com.exemplo.leitor/.Interna;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getComponent());
        assertEquals(Uri.parse("zxing://scan/"), intent.getData());
        assertEquals("com.exemplo.leitor", intent.getPackage());

        activity.openExternal(Uri.parse("intent:#Intent;action=x"));
        // This URI must produce the wt_link_failed toast instead of starting an activity.
        assertEquals(activity.getString(R.string.wt_link_failed), ShadowToast.getTextOfLatestToast());

        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // tel: must produce the wt_no_app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openExternal(Uri.parse("tel:912345678"));
        assertEquals(activity.getString(R.string.wt_no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descargaRecusadaAbreForaDaApp() {
        // DownloadManager.Request accepts only http and https URIs, so a blob: download cannot be
        // queued. It must be opened externally with the same URI instead.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://equipa.tortador.pt/1",
            "Navegador/1.0", null, "image/png", 10);
        assertEquals(Uri.parse("blob:https://equipa.tortador.pt/1"),
            shadowOf(activity).getNextStartedActivity().getData());
    }
}
