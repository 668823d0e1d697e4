/*
 * WebViewClient that reports page events to a mainInter and treats any URL containing "monklogic"
 * as a marker. Marker navigations are not loaded, only reported as a start, while ordinary pages
 * are reported as started both when they start and when they finish, followed by a finish event.
 * The Activity argument is not kept.
 */
package com.torvafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class monkeya extends WebViewClient
{
    private mainInter listener = null;

    public monkeya( Activity activity, mainInter listener ){
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // marker URLs are reported instead of being loaded
        if ( url.contains("monklogic") )
        {
            listener.onPageStarted(view,url);
            return true;
        }

        // Returning false lets the WebView load every non-marker URL itself.
        return false;
    }

    /**
     * Load errors are ignored, so the listener gets no event for them.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        if (!url.contains("monklogic"))
        {
            super.onPageStarted(view, url, favicon);
        }
        // The listener hears every page start, marker or not.
        listener.onPageStarted(view,url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        if (!url.contains("monklogic"))
        {
            // With crazyImpl as listener, a finished page sends its URL to Unity a second time,
            // and then sends "udid" if the cookie is present.
            listener.onPageStarted(view,url);
            listener.onPageFinished(view, url);
        }
    }
}
