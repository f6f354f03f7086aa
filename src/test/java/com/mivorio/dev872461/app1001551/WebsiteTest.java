/*
 * Tests the Website758500 screen under Robolectric, launched as its launcher entry. The helpers
 * reach the screen's webView field and the shadow WebView's client. The tests then call the
 * client's callbacks directly and check what the screen does: the last loaded URL, the started
 * intents, the toasts, the dialogs and the finishing state. The shadow WebView loads nothing, so
 * getLastLoadedUrl and pushed history entries stand in for real navigation.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Base URL of the screen's pages. Page names are appended to it.
     */
    static final String ASSETS = "file:///android_asset/Website758500/";
    static final String PAGE = "com.mivorio.dev872461.app1001551.NAVIGATION_PAGE";

    /** Starts the screen from its launcher entry, with the given NAVIGATION_PAGE (or none). */
    static ActivityController<Website758500> launch(String page) {
        // The intent has an explicit class, so it starts the screen without resolving the
        // launcher. setup() takes the screen through resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Website758500.class.getName());
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        return Robolectric.buildActivity(Website758500.class, intent).setup();
    }

    static String loaded(Website758500 activity) {
        // The URL last passed to a load call on the shadow. Nothing is fetched.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static WebViewClient client(Website758500 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static WebResourceRequest request(String url) {
        // Only getUrl answers; every other method returns null. A method with a primitive result,
        // such as isForMainFrame, would throw NullPointerException when that null is unboxed.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }

    static boolean follow(Website758500 activity, String url) {
        // True means the screen handled the URL itself; false leaves the load to the WebView.
        return client(activity).shouldOverrideUrlLoading(activity.webView, request(url));
    }

    static Toolbar toolbar(Website758500 activity) {
        // The content view's first child holds the Toolbar at index 0 and the WebView's container
        // at index 1, as the first test checks.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (Toolbar) frame.getChildAt(0);
    }

    @Test
    public void opensFromItsLauncherEntryOnTheStartPageUnderTheToolbar() {
        Website758500 activity = launch(null).get();
        Toolbar toolbar = toolbar(activity);
        // Matching titles on the Toolbar and the action bar show the toolbar serves as the action
        // bar. The start screen shows no up arrow.
        assertEquals("Website 758500", toolbar.getTitle().toString());
        assertEquals("Website 758500", activity.getActionBar().getTitle().toString());
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(activity.webView.getParent(), ((ViewGroup) toolbar.getParent()).getChildAt(1));
        // With no NAVIGATION_PAGE extra the screen opens index.html.
        assertEquals(ASSETS + "index.html", loaded(activity));
    }

    @Test
    public void aNavigationPageOrTheSavedStateChoosesThePage() {
        // The leading slash of "/page2.html" is not doubled: it gives ASSETS + "page2.html".
        assertEquals(ASSETS + "page2.html", loaded(launch("/page2.html").get()));

        ActivityController<Website758500> controller = launch(null);
        shadowOf(controller.get().webView).pushEntryToHistory(ASSETS + "index.html");
        shadowOf(controller.get().webView).pushEntryToHistory(ASSETS + "page2.html");
        // recreate() saves and restores state, so the restored screen reloads the last history
        // entry and keeps the entry before it to go back to.
        Website758500 restored = controller.recreate().get();
        assertEquals(ASSETS + "page2.html", loaded(restored));
        assertTrue(restored.webView.canGoBack());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndBackWalksTheHistoryBeforeLeaving() {
        Website758500 activity = launch(null).get();
        MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
        // While a page is loading, the refresh item's action view is a ProgressBar. Finishing the
        // load removes it.
        client(activity).onPageStarted(activity.webView, ASSETS + "page2.html", null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client(activity).onPageFinished(activity.webView, ASSETS + "page2.html");
        assertNull(refresh.getActionView());

        // The refresh item reports itself handled, and page2.html becomes the last loaded URL,
        // although the launch had loaded index.html.
        assertTrue(toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(ASSETS + "page2.html", loaded(activity));

        shadowOf(activity.webView).pushEntryToHistory(ASSETS + "index.html");
        shadowOf(activity.webView).pushEntryToHistory(ASSETS + "page2.html");
        // With two history entries the first back press calls goBack once. The second finds
        // nothing to go back to, so the count stays 1 and the screen finishes.
        pressBack(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Once the renderer is gone there is no WebView, and back leaves
        activity = launch(null).get();
        // The detail argument is null, so the screen must not need it.
        client(activity).onRenderProcessGone(activity.webView, null);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    static void pressBack(Website758500 activity) {
        // A full press, down then up, is sent, as a real key would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void anErrorOnTheCurrentPageBlanksItAndOffersARetry() {
        Website758500 activity = launch(null).get();
        WebViewClient client = client(activity);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client.onPageStarted(activity.webView, ASSETS + "page2.html", null);
        // The error is for picture.png while page2.html is the page that started, so it is
        // ignored: no dialog appears and the loaded URL stays index.html.
        client.onReceivedError(activity.webView, request(ASSETS + "picture.png"), error);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ASSETS + "index.html", loaded(activity));

        // An error for the page that started blanks the WebView and shows a support-library
        // AlertDialog.
        client.onReceivedError(activity.webView, request(ASSETS + "page2.html"), error);
        assertEquals("about:blank", loaded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        client.onPageStarted(activity.webView, "about:blank", null);
        client.onPageFinished(activity.webView, "about:blank");
        // Finishing the blank page leads to clearHistory.
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());

        // Retry loads again the page that failed.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ASSETS + "page2.html", loaded(activity));
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksGoToTheAppForTheirSchemeAndWebLinksLoadInPlace() {
        Website758500 activity = launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        // Spaces, brackets and dashes are stripped from the number: "+1 (555) 010-0" dials
        // "+15550100".
        assertTrue(follow(activity, "tel:+1 (555) 010-0"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        // Both message schemes become ACTION_SENDTO with the link unchanged.
        for (String link : new String[] {"sms:+15550100?body=Hi", "smsto:+15550100"}) {
            assertTrue(follow(activity, link));
            Intent message = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, message.getAction());
            assertEquals(link, message.getDataString());
        }
        for (String link : new String[] {"mailto:info@example.com", "geo:0,0?q=Greenwich",
                "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(follow(activity, link));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // about:blank reissues the last request: an app link goes to its app again.
        assertTrue(follow(activity, "about:blank"));
        assertEquals("vnd.youtube:abc", shadow.getNextStartedActivity().getDataString());

        // A web link is not overridden and starts nothing.
        assertFalse(follow(activity, "https://www.example.com/"));
        assertNull(shadow.getNextStartedActivity());
        // ...and a web link is loaded in the WebView.
        assertTrue(follow(activity, "about:blank"));
        assertEquals("https://www.example.com/", loaded(activity));
    }

    @Test
    public void aMivorioLinkOpensItsScreenAndEveryAppLinkToastsWhenNoAppTakesIt() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which drives the toasts below. The screen's own class does resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Website758500 activity = launch(null).get();
        // The host names the screen class and the path becomes its NAVIGATION_PAGE extra. Building
        // from that intent loads page2.html.
        assertTrue(follow(activity, "mivorio://Website758500/page2.html"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website758500.class.getName(), screen.getComponent().getClassName());
        assertEquals("/page2.html", screen.getStringExtra(PAGE));
        assertEquals(ASSETS + "page2.html", loaded(Robolectric.buildActivity(Website758500.class, screen).setup().get()));

        String[][] toasts = {
            {"mivorio://Nowhere", "Failed to open Nowhere"},
            {"tel:5550100", "No dialer is available"},
            {"sms:5550100", "No app found to open the link"},
            {"mailto:info@example.com", "No email clients configured"},
            {"geo:0,0", "No app found to open the map location"},
            {"market://details?id=x", "No app found to open the market link"},
            {"vnd.youtube:abc", "No app found to open the link"},
        };
        for (String[] toast : toasts) {
            // The reset makes each check see only its own toast. The assert message names the link
            // that failed.
            ShadowToast.reset();
            assertTrue(follow(activity, toast[0]));
            assertEquals(toast[0], toast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aDownloadGoesToAViewerOfItsTypeElseToTheBrowser() throws Exception {
        // Only the two activities added here resolve VIEW intents: a PDF viewer filtered on http
        // with the PDF type, and a browsable http handler with no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("http");
        pdf.addDataType("application/pdf");
        addActivity(packages, new ComponentName("viewer", "viewer.Pdf"), pdf);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        addActivity(packages, new ComponentName("browser", "browser.Main"), web);

        Website758500 activity = launch(null).get();
        // The arguments are URL, user agent, an empty content disposition, MIME type and length.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://localhost/a.pdf", "agent", "", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://localhost/a.pdf", viewer.getDataString());

        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://localhost/a.zip", "agent", "", "application/zip", 10);
        // No viewer takes application/zip, so the intent goes to the browser, browsable and
        // without a type.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNull(browser.getType());
        assertEquals("http://localhost/a.zip", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    static void addActivity(ShadowPackageManager packages, ComponentName component, IntentFilter filter) {
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void aGeolocationPromptIsDeniedWhileOffAndAPermissionResultAnswersAHeldPrompt() throws Exception {
        Website758500 activity = launch(null).get();
        List<Boolean> answers = new ArrayList<>();
        // Records only the allow flag of each answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        // While geolocation is off, the prompt is denied at once.
        assertEquals(List.of(false), answers);

        // Geolocation is a fixed setting of the screen (off); switched on here to reach the prompt.
        java.lang.reflect.Field enabled = Website758500.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(activity, true);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(location[0], true);
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, location,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Both permissions granted answer the held prompt with true.
        assertEquals(List.of(false, true), answers);

        // One denied permission denies the prompt; a held prompt is answered only once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(location[0], false);
        // No dialog is clicked here; the prompt is held until the result below.
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        int[] mixed = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(1, location, mixed);
        activity.onRequestPermissionsResult(1, location, mixed);
        // The mixed result denies the prompt once. The repeated result finds no held prompt and
        // adds nothing.
        assertEquals(List.of(false, true, false), answers);
    }
}
