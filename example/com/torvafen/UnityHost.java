/*
 * Runs the app's launcher activity under Robolectric, opens the overlay with Jump and then plays
 * each page given in -Dpages through the overlay's WebViewClient as a page engine would load it. A
 * page that shouldOverrideUrlLoading claims is printed and skipped; any other page gets the
 * cookie, started and finished events and a history entry, in that order. At the end it presses
 * back once, prints GetMonkey, GetWeapon and whether DownCrazy hid the overlay, and replays the
 * UnitySendMessage calls logged under the "Unity" tag in the order they were made.
 */
package com.torvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part (no Unity runs here) and the WebView's page engine under Robolectric:
 * -Dpages=first,second,... and an optional -Dcookie=name=value set for each page.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    @Test
    public void run() throws Exception
    {
        // Without -Dpages only the one default page is played; the split is on every comma, so a
        // URL that itself holds a comma is cut in two.
        String[] pages = System.getProperty("pages", "http://a.test/").split(",");
        String cookie = System.getProperty("cookie");

        // Android starts the launcher activity, Unity's player
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torvafen");
        // The class comes from the launch intent's component, so whatever the manifest marks as
        // launcher is started, and the cast to liprik on the next line throws ClassCastException
        // if that activity is some other class.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        liprik game = (liprik) Robolectric.buildActivity(activity, launch).setup().get();

        game.Jump(pages[0], "WebBridge", "OnWeb");
        ViewGroup content = game.findViewById(android.R.id.content);
        // Jump must run first: the overlay is taken as the last child of the content view and the
        // WebView as its first child.
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView web = (WebView) overlay.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String page : pages)
        {
            // A true answer means the page is kept from loading, so it gets no cookie, no page
            // events and no history entry.
            if (client.shouldOverrideUrlLoading(web, page))
            {
                System.out.println("not loaded: " + page);
                continue;
            }
            if (cookie != null)
            {
                // The cookie is set before the page events so that onPageFinished can already see
                // it among the page's cookies.
                CookieManager.getInstance().setCookie(page, cookie);
            }
            client.onPageStarted(web, page, null);
            client.onPageFinished(web, page);
            // Each loaded page is pushed onto the shadow's history so that the back key pressed
            // afterwards has entries to walk.
            shadowOf(web).pushEntryToHistory(page);
        }

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("after back: " + web.getUrl());
        System.out.println("GetMonkey: " + game.GetMonkey());
        System.out.println("GetWeapon: " + game.GetWeapon());
        game.DownCrazy();
        System.out.println("overlay gone after DownCrazy: " + (overlay.getVisibility() == View.GONE));
        System.out.println("UnitySendMessage calls, as the game receives them:");
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("  " + sent.msg);
        }
    }
}
