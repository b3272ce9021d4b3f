/*
 * Shows a WebView over the Unity activity and drives it with calls from the Unity side. Every
 * method posts its view work to the activity's UI thread; Open and Resize first store their
 * arguments in fields that the Runnable reads. Open builds one FrameLayout and one WebView when
 * none exists, enables JavaScript and binds an NwJSInterface as "UnityInterface". Resize, Close,
 * GoBack and GoForward act only while that view exists and is visible. Close, and GoBack with no
 * history left, destroy the view so the next Open rebuilds it.
 */
package src.net.bandai.namco;

import android.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class NwUnityWebViewPlugin {

    /**
     * Null until the first Open runs, and again after Close or a GoBack with no history; each
     * Runnable checks it before use.
     */
    private NwUnityWebView m_web_view = null;
    /**
     * Created once and added to the activity content, then kept across Close so later calls to
     * Open reuse it instead of stacking another layout.
     */
    private FrameLayout m_layout = null;
    private String m_url;
    private int m_marginLeft;
    private int m_marginTop;
    private int m_marginRight;
    private int m_marginBottom;
    /**
     * Replaced whenever Open builds a new WebView, so readers must take messages from the current
     * instance.
     */
    private NwJSInterface m_js_interface;

    NwUnityWebViewPlugin(){
    }

    void Open(String url, int marginLeft, int marginTop, int marginRight, int marginBottom){
        m_url = url;
        m_marginLeft = marginLeft;
        m_marginTop = marginTop;
        m_marginRight = marginRight;
        m_marginBottom = marginBottom;
        // The Runnable reads the margins from the fields when it runs, so a Resize that updates
        // them first can change what Open applies.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Reusing an existing view keeps its page history; only a missing view goes
                // through setup.
                if (m_web_view == null) {
                    m_web_view = new NwUnityWebView(UnityPlayer.currentActivity);
                    // Set up the root FrameLayout...
                    if (m_layout == null) {
                        m_layout = new FrameLayout(UnityPlayer.currentActivity);
                        UnityPlayer.currentActivity.addContentView(m_layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                    }
                    // Set up WebView...
                    m_layout.addView(m_web_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
                    m_web_view.setWebViewClient(new NwWebViewClient());

                    m_web_view.setWebChromeClient(new WebChromeClient());

                    m_js_interface = new NwJSInterface();
                    // Page scripts reach pushMessage as UnityInterface.pushMessage(...).
                    m_web_view.addJavascriptInterface(m_js_interface, "UnityInterface");

                    m_web_view.getSettings().setJavaScriptEnabled(true);
                    // for scalable webpage.
                    m_web_view.getSettings().setLoadWithOverviewMode(true);
                    m_web_view.getSettings().setUseWideViewPort(false);
                }
                
                m_web_view.loadUrl(m_url);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                // For example, margins 0, 100, 0, 50 keep the view full width, starting 100 px
                // below the layout's top and ending 50 px above its bottom.
                layoutParams.setMargins(m_marginLeft, m_marginTop, m_marginRight, m_marginBottom);
                m_web_view.setLayoutParams(layoutParams);
                // Resize, Close, GoBack and GoForward all require this visible state before they
                // act.
                m_web_view.setVisibility(View.VISIBLE);

            }
        });
    }

    void Resize(final int marginLeft, final int marginTop, final int marginRight, final int marginBottom) {
        m_marginLeft = marginLeft;
        m_marginTop = marginTop;
        m_marginRight = marginRight;
        m_marginBottom = marginBottom;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Does nothing before the first Open or after the view has been destroyed.
                if( (m_web_view == null) || (m_web_view.getVisibility() != View.VISIBLE) ){
                    return;
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                layoutParams.setMargins(m_marginLeft, m_marginTop, m_marginRight, m_marginBottom);
                m_web_view.setLayoutParams(layoutParams);
            }
        });
    }

    void Close(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if( (m_web_view == null) || (m_web_view.getVisibility() != View.VISIBLE) ){
                    return;
                }
                // Removing, destroying and dropping the view forces Open to build a new view and JS
                // interface next time.
                m_layout.removeView(m_web_view);
                m_web_view.destroy();
                m_web_view = null;
            }
        });
    }

    void GoBack(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if( (m_web_view == null) || (m_web_view.getVisibility() != View.VISIBLE) ){
                    return;
                }

                // With no history left, back acts like Close: the view is removed, destroyed and
                // set to null.
                if( m_web_view.canGoBack() ){
                    m_web_view.goBack();
                } else {
                    m_layout.removeView(m_web_view);
                    m_web_view.destroy();
                    m_web_view = null;
                }
            }
        });
    }

    void GoForward(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if( (m_web_view == null) || (m_web_view.getVisibility() != View.VISIBLE) ){
                    return;
                }

                // Unlike GoBack, there is no fallback here when no forward history exists.
                m_web_view.goForward();
            }
        });
    }
}
