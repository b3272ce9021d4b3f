package src.net.bandai.namco;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that NwUnityWebViewPlugin shows over the game.
 */
public class NwUnityWebView extends WebView {

    /**
     * Only the context constructor exists, so the view cannot be inflated from XML.
     */
    public NwUnityWebView(Context context) {
        super(context);
    }
}
