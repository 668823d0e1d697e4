/*
 * Tests liprik by starting it through the package's launch intent, as Android does, and then
 * calling its methods by name, as the game does. Robolectric runs no page engine, so each test
 * calls the overlay's WebViewClient and WebChromeClient by hand and checks what liprik answers,
 * what activity it starts and what it sends to the game. Each test starts its own activity through
 * start, opens the overlay through jump and reads what reached the game through messages, which
 * reads the lines UnitySendMessage logs under "Unity" as gameObject.method(message).
 */
package com.torvafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Drives liprik as Android starts it and as the game calls it by name. */
@RunWith(RobolectricTestRunner.class)
public class liprikTest
{
    /**
     * Passed to Jump in every test and used as the base for the other URLs the tests build.
     */
    static final String PAGE = "http://a.test/";

    /** Starts the manifest's launcher activity, as Android starts it for Unity. */
    static liprik start() throws Exception
    {
        // Set before the activity starts; getMonkeyAndGetWeaponAnswerSdkAndAgent shows that liprik
        // keeps the agent it read at that point.
        System.setProperty("http.agent", "Dalvik/2.1.0 (test)");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torvafen");
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so it is ready to take Jump.
        return (liprik) Robolectric.buildActivity(activity, launch).setup().get();
    }

    /** The game's Jump, then the WebView it laid over the activity's content. */
    static WebView jump(liprik game)
    {
        game.Jump(PAGE, "WebBridge", "OnWeb");
        ViewGroup content = game.findViewById(android.R.id.content);
        // Relies on Jump adding its overlay as the content view's last child.
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (WebView) overlay.getChildAt(0);
    }

    /** What the game received through UnitySendMessage. */
    static List<String> messages()
    {
        // The messages are kept in log order, so tests compare the order of the calls as well as
        // their text.
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            sent.add(item.msg);
        }
        return sent;
    }

    @Test
    public void jumpLaysVisibleWebViewOverGame() throws Exception
    {
        WebView web = jump(start());
        assertTrue(web.isShown());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The WebView's user agent is expected to be the http.agent value set in start.
        assertEquals("Dalvik/2.1.0 (test)", web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageEventsReachGame() throws Exception
    {
        WebView web = jump(start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);
        CookieManager.getInstance().setCookie(PAGE, "a=1");
        CookieManager.getInstance().setCookie(PAGE, "_udid=7");
        client.onPageFinished(web, PAGE);
        client.onPageFinished(web, "http://b.test/");
        // onPageStarted reports the URL; onPageFinished reports the URL and then "udid", because
        // the page's cookies hold _udid, while the plain a=1 cookie adds nothing; b.test has no
        // cookies, so only its URL is sent.
        assertEquals(Arrays.asList("WebBridge.OnWeb(" + PAGE + ")", "WebBridge.OnWeb(" + PAGE + ")",
                "WebBridge.OnWeb(udid)", "WebBridge.OnWeb(http://b.test/)"), messages());
    }

    @Test
    public void monklogicUrlsAreReportedNotLoaded() throws Exception
    {
        WebView web = jump(start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only a URL holding monklogic is kept from loading; any other page under PAGE loads.
        assertTrue(client.shouldOverrideUrlLoading(web, PAGE + "monklogic?score=3"));
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE + "next"));
        client.onPageFinished(web, PAGE + "monklogic?score=3");
        // The single expected message shows that the override itself sends nothing and only
        // onPageFinished reports the URL.
        assertEquals(Arrays.asList("WebBridge.OnWeb(" + PAGE + "monklogic?score=3)"), messages());
    }

    @Test
    public void backWalksHistoryUntilDownCrazy() throws Exception
    {
        liprik game = start();
        WebView web = jump(game);
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "2");
        // Three entries are pushed, so one back press is expected to move the current entry from
        // PAGE + "3" to PAGE + "2".
        shadowOf(web).pushEntryToHistory(PAGE + "3");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(PAGE + "2", web.copyBackForwardList().getCurrentItem().getUrl());
        // Unity calls from its own thread; the WebView is left alone before the UI thread runs.
        Thread unity = new Thread(game::DownCrazy);
        unity.start();
        unity.join();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // After DownCrazy the back key is expected to leave the history where it was, at PAGE +
        // "2".
        assertEquals(PAGE + "2", web.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void getMonkeyAndGetWeaponAnswerSdkAndAgent() throws Exception
    {
        liprik game = start();
        // Changed after start, yet GetWeapon still answers the agent set in start, while GetMonkey
        // is expected to answer 35.
        System.setProperty("http.agent", "later");
        assertEquals(35, game.GetMonkey());
        assertEquals("Dalvik/2.1.0 (test)", game.GetWeapon());
    }

    @Test
    public void downCrazyHidesOverlayAndDestroysWebView() throws Exception
    {
        liprik game = start();
        WebView web = jump(game);
        game.DownCrazy();
        // The overlay is the WebView's parent; DownCrazy is expected to set it to GONE and destroy
        // the WebView.
        assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void onlyFileOriginIsGrantedPermissions() throws Exception
    {
        WebChromeClient chrome = shadowOf(jump(start())).getWebChromeClient();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        List<Object> answers = new ArrayList<>();
        for (String origin : new String[]{"file:///", PAGE})
        {
            chrome.onPermissionRequest(new PermissionRequest()
            {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { answers.add(resources); }
                public void deny() { answers.add("denied"); }
            });
        }
        assertEquals(Arrays.asList(asked, "denied"), answers);
    }

    /** A page's file input, as the WebView describes it. */
    static WebChromeClient.FileChooserParams input(boolean capture)
    {
        // Only capture varies between uses; createIntent answers null, and the tests check the
        // intents that liprik starts.
        return new WebChromeClient.FileChooserParams()
        {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return "Upload"; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    static void grantCameraAndStorage()
    {
        // Grants both permissions that uploadAsksForPermissionsFirst shows liprik asking for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void uploadAsksForPermissionsFirst() throws Exception
    {
        liprik game = start();
        WebView web = jump(game);
        // With no permissions granted, onShowFileChooser answers false, must not call the
        // callback, and asks for CAMERA and WRITE_EXTERNAL_STORAGE under request code 105.
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> fail(), input(false)));
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(105, asked.requestCode);
        assertEquals(Arrays.asList("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(asked.requestedPermissions));

        // With the camera alone, storage is asked for and the page's upload is answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        List<Object> answers = new ArrayList<>();
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, input(false)));
        ((worstMake) shadowOf(web).getWebChromeClient()).openFileChooser(answers::add, "image/*");
        // Both the callback from onShowFileChooser and the one from openFileChooser are expected
        // to be answered with null straight away.
        assertEquals(Arrays.asList(null, null), answers);
        // The request for storage alone uses request code 1.
        assertEquals(1, shadowOf(game).getLastRequestedPermission().requestCode);
    }

    @Test
    public void chosenFileReachesPage() throws Exception
    {
        grantCameraAndStorage();
        liprik game = start();
        WebView web = jump(game);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, input(false)));
        assertTrue(chrome.onShowFileChooser(web, second::add, input(false)));
        assertEquals(1, first.size());
        // Opening a second chooser while the first is pending answers the first callback with
        // null, so only the second receives the result.
        assertNull(first.get(0));

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // RESULT_OK with a data URI hands that URI to the pending callback, here the second one.
        game.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertEquals("content://files/7", second.get(0)[0].toString());

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(web, cancelled::add, input(false));
        // A cancel with a null intent still answers the pending callback once, with null.
        game.onActivityResult(102, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /** Makes an app of the given package answer the action. */
    static void installApp(String action, String packageName)
    {
        // A bare ResolveInfo is enough for the shadow package manager to resolve the action to
        // this package.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action), app);
    }

    @Test
    public void captureHandsCameraFileToPage() throws Exception
    {
        grantCameraAndStorage();
        liprik game = start();
        WebView web = jump(game);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Without a camera app, capture offers the picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the chooser can be resolved here, so capture falls back to the picker.
        installApp(Intent.ACTION_CHOOSER, "android");
        assertTrue(chrome.onShowFileChooser(web, uris -> {}, input(true)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivityForResult().intent.getAction());

        installApp(MediaStore.ACTION_IMAGE_CAPTURE, "camera.app");
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, chosen::add, input(true)));

        Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera intent carries an output URI whose path ends in .jpg.
        assertTrue(photo.getPath().endsWith(".jpg"));

        // A result with no intent at all hands the camera's output file to the page.
        game.onActivityResult(102, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), chosen.get(0)[0].getPath());

        // A camera app may answer with an intent that carries no data.
        assertTrue(chrome.onShowFileChooser(web, chosen::add, input(true)));
        photo = shadowOf(game).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An intent without data is treated like no intent: the photo's output URI goes to the
        // page as the second answer.
        game.onActivityResult(102, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), chosen.get(1)[0].getPath());
    }

    @Test
    public void olderWebViewsGetChooserWithCapture() throws Exception
    {
        grantCameraAndStorage();
        liprik game = start();
        worstMake chrome = (worstMake) shadowOf(jump(game)).getWebChromeClient();
        // With both permissions granted, the older openFileChooser starts the same chooser under
        // request code 102 and does not answer the callback at once.
        chrome.openFileChooser(uri -> fail(), "image/*");
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }
}
