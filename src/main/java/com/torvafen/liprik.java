/*
 * Hosts a full-screen WebView on top of the Unity activity, driven by calls on this activity. Jump
 * stores the page address and the Unity object and method to message, then on the UI thread builds
 * a FrameLayout holding a WebView, loads the page and attaches monkeya, whose page events reach
 * Unity through crazyImpl, and worstMake for permission and upload requests. onActivityResult
 * passes chooser results back to that worstMake, the back key walks the WebView history, and
 * DownCrazy hides the layer and destroys the WebView. _wcclient is set only inside Jump's
 * UI-thread run.
 */
package com.torvafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class liprik extends UnityPlayerActivity
{
    /**
     * Jump writes these on its calling thread and the UI-thread runnables read them, and volatile
     * makes those writes visible there.
     */
    private volatile WebView adsView;
    private volatile String _ads,_ua,_nf,_linkObject;
    private volatile worstMake _wcclient;
    private volatile FrameLayout _content;
    private Activity main;
    /**
     * Set by DownCrazy; once true, onKeyDown stops steering the back key into the WebView, and
     * nothing shown sets it back.
     */
    private Boolean hide = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        main = this;
        // The system HTTP agent becomes the WebView's user agent and is what GetWeapon returns.
        _ua = System.getProperty("http.agent");
        main.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Each call adds another FrameLayout and WebView and overwrites the fields, so later back-key
     * handling and DownCrazy act only on the latest pair.
     */
    public void Jump(String ads,String linkObject,String nf)
    {
        _ads = ads;
        _nf = nf;
        _linkObject = linkObject;

        runOnUiThread(new Runnable()
        {
            public void run()
            {

                _content = new FrameLayout(main.getApplicationContext());
                adsView = new WebView(main);
                adsView.getSettings().setUserAgentString(_ua) ;
                // Page script asks for permissions (see worstMake.onPermissionRequest), and local
                // file:/// pages are the ones granted them, so both are turned on.
                adsView.getSettings().setJavaScriptEnabled(true);
                adsView.getSettings().setAllowFileAccess(true);

                // Added through addContentView at match-parent size, so the layer covers the Unity
                // view instead of replacing it.
                UnityPlayer.currentActivity.addContentView(_content, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                adsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                _content.addView(adsView);
                _content.setVisibility(View.VISIBLE);

                adsView.loadUrl(_ads);
                adsView.setVisibility(View.VISIBLE);
                adsView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                adsView.setHorizontalScrollBarEnabled(true);
                adsView.setVerticalScrollBarEnabled(true);

                adsView.setScrollbarFadingEnabled(false);
                // crazyImpl sends each started page's URL, and the text "udid" once a finished
                // page has a "_udid" cookie, to the object and method given to Jump.
                adsView.setWebViewClient(new monkeya(main, new crazyImpl(_linkObject, _nf)));


                // Kept in a field so onActivityResult can hand the chooser result to the same
                // client that holds the pending upload callback.
                _wcclient = new worstMake();
                _wcclient.Init(main);
                adsView.setWebChromeClient(_wcclient);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("unity", "onActivityResult: " + requestCode + " " + resultCode);
        // 102 is the code worstMake starts its chooser with. Cancelled results answer the pending
        // upload callback with nothing.
        if (requestCode == 102) {
            _wcclient.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (hide)
        {
            return super.onKeyDown(keyCode, event);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && adsView != null && adsView.canGoBack())
        {
            // Back navigates inside the WebView only while it has history; otherwise the
            // activity's default back handling runs.
            adsView.goBack();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Returns the device's API level.
     */
    public int GetMonkey()
    {
        return Build.VERSION.SDK_INT;
    }
    public String GetWeapon()
    {
       return _ua;
    }
    /**
     * The flag flips at once on the calling thread, while hiding and destroying run later on the
     * UI thread. The layout stays in the hierarchy as GONE, and clearing adsView makes onKeyDown's
     * null check skip it.
     */
    public void DownCrazy()
    {

        hide = true;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                _content.setVisibility(View.GONE);
                if (adsView != null)
                {
                    adsView.destroy();
                    adsView = null;
                }
            }
        });
    }
}
