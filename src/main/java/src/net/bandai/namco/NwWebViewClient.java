package src.net.bandai.namco;

import android.webkit.WebViewClient;

/**
 * The client of NwUnityWebView: pages and their links load inside the view.
 */
public class NwWebViewClient extends WebViewClient {
}
