package com.torvafen;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

/**
 * Bridges page events from the WebView to one Unity object and method, both fixed at construction.
 */
public class crazyImpl implements mainInter
{
    private String _nameObject = "";
    private String _nameFunc = "";

    public crazyImpl(String nameObject, String _nf)
    {
        _nameObject = nameObject;
        _nameFunc = _nf;
    }
    @Override
    public void onPageStarted(WebView view, String url)
    {
        UnityPlayer.UnitySendMessage(_nameObject,_nameFunc,url);

    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Only the literal "udid" is sent, never the cookie value, and only when the page has such
        // a cookie.
        String udid = getCookie(url,"_udid");
        if ( udid != null )
        {
            UnityPlayer.UnitySendMessage(_nameObject,_nameFunc,"udid");
        }
    }

    /**
     * Returns the text after the first "=" of the first entry containing cookieName. Matching is
     * by substring, so "a_udid=1" also matches "_udid". No cookies at all also yields null.
     */
    public String getCookie(String siteName,String cookieName){

        String cookieValue = null;

        try {
            CookieManager cookieManager = CookieManager.getInstance() ;
            String cookies = cookieManager.getCookie(siteName) ;
            String[] entries=cookies.split(";");
            for (String entry : entries ){
                if(entry.contains(cookieName)){
                    String[] nameAndValue=entry.split("=");
                    cookieValue = nameAndValue[1];
                    break;
                }
            }
        } catch(Exception ex) {
            // missing or malformed cookies yield null
        }
        return cookieValue;
    }
}
