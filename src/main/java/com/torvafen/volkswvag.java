package com.torvafen;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The overlay's WebView. Page script asks for permissions (see worstMake.onPermissionRequest),
 * and local file:/// pages are the ones granted them, so both are turned on.
 */
public class volkswvag extends WebView
{
    public volkswvag(Context context)
    {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }
}
