/*
 * Receives page events from monkeya; crazyImpl implements it by forwarding them to Unity.
 */
package com.torvafen;

import android.webkit.WebView;

public interface mainInter
{
    void onPageStarted(WebView view, String url);
    void onPageFinished(WebView view, String url);
}
