/*
 * Shows one web page in a WebView under the app toolbar, with an ad below it. onCreate sets up the
 * WebView, picks the start page and installs WebClient and ChromeClient. The start page is an
 * asset path from the launching intent, the saved state, or a string resource. Both inner clients
 * read and write the activity's fields: currentUrl, pageLoading, refreshItem, resumed and the
 * pending geolocation callback. WebClient sends links to other apps or back into the WebView by
 * scheme, and offers a retry dialog when the current page fails. ChromeClient may ask for runtime
 * location permission; onRequestPermissionsResult then answers the held geolocation prompt.
 */
package com.mivorio.dev872461.app1001551;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website758500 extends MivorioActivity {

    /**
     * Requested together, and onRequestPermissionsResult treats the request as granted only when
     * every entry in the result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code that ties a permission result back to the pending geolocation prompt; results
     * with any other code go to the superclass.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Direct parent check.
        return reachabilityChecker.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only between onResume and onPause; showOfflineDialog checks it so no dialog is built
     * while the activity is not in the foreground.
     */
    private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * URL of the last page whose load started, never about:blank; refresh and offline retry reload
     * it, and showOfflineDialog compares failures against it.
     */
    private String currentUrl;

    /**
     * -1 means not yet assigned; onCreate fills it from AdConfig only while it is still -1.
     */
    int adConfigId = -1;

    private int pendingRequestCode = -1;
    /**
     * No code here assigns it, so while false, sms and smsto links go to openWithIntentHandler and
     * other unmatched schemes reach the final branch of handleUrlScheme.
     */
    private boolean intentHandlingEnabled = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu created
     * mid-load gets the same treatment as one present when loading began.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, applied
     * together in onCreate.
     */
    private boolean zoomEnabled = true;

    // Geolocation permission handling.
    private GeolocationPermissions.Callback pendingPermissionCallback = null;
    /**
     * Set together with pendingPermissionCallback while a runtime permission request is
     * outstanding, and cleared together once the result is delivered.
     */
    private String pendingPermissionOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website758500_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }



    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only while the id is still unset, so the config is fetched once per instance.
        if (adConfigId == -1) { // -1 = not yet set.
            adConfigId = AdConfig.getConfigId(this);
        }

        setToolbarTitle(R.string.Website758500_activity_title);





        // The cookie sync instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // The WebView setting is turned on only when the flag is set; the flag alone does not
        // answer prompts, which ChromeClient handles.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        WebClient webClient = new WebClient();
        webView.setWebViewClient(webClient);
        // Enables JavaScript, script-opened windows, and database and DOM storage, so the page can
        // run scripts and keep data locally.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookie settings exist only from API 21, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom may be on while the on-screen zoom buttons stay hidden, leaving pinch
        // gestures as the only zoom control.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an external app, falling back to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download is offered to any app that views the URL with its MIME type; if
                // none exists, the URL is handed to IntentUtils.openInBrowser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and empty.
        String initialUrl = "";
        Intent launchingIntent = this.getIntent();
        if (launchingIntent != null) {
            initialUrl = launchingIntent.getStringExtra("com.mivorio.dev872461.app1001551.NAVIGATION_PAGE");
        }

        if (initialUrl != null && !initialUrl.equals("")) {
            String url = "file:///android_asset/" + "Website758500";
            webView.loadUrl(url + initialUrl);
        } else {
            // Without an extra, saved state (for example after rotation) restores the page and its
            // history instead of loading the default page again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website758500_webview_content));
            }
        }

        // The ad goes into contentAdLayout at the bottom position; onDelayedAdLoad repeats this
        // same call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdOptions.AdPosition.BOTTOM);


    }

    // Save webview state after rotation.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after onRenderProcessGone, so the state is saved only while a WebView
        // exists.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handled here only when the code matches and a geolocation prompt is pending; otherwise
        // the superclass gets the result.
        if (requestCode == REQUEST_LOCATION_PERMISSION && pendingPermissionCallback != null && pendingPermissionOrigin != null) {
            boolean permissionResult = false;

            // An empty result array counts as denied, and one denial fails the whole request:
            // [GRANTED, DENIED] gives false, [GRANTED, GRANTED] gives true.
            if (grantResults.length > 0) {
                permissionResult = true;
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        permissionResult = false;
                        break;
                    }
                }
            }

            // The third argument false asks the WebView not to remember the decision. Clearing
            // both fields afterwards stops a later result from answering the same prompt twice.
            pendingPermissionCallback.invoke(pendingPermissionOrigin, permissionResult, false);
            pendingPermissionOrigin = null;
            pendingPermissionCallback = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called when a load starts and from onCreateOptionsMenu; it does nothing until the menu item
     * exists.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and only leaves the screen through the superclass
        // when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();




    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a load is already running when the menu is built, the item gets the same call that
        // onPageStarted would have made.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Refresh loads currentUrl rather than calling reload: after an error the WebView
            // shows about:blank, and reload would only reload that blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused by name through invokeWebViewMethod; cookie syncing stops until
        // onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and marks the activity as
        // resumed so offline dialogs may show.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same bottom layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdOptions.AdPosition.BOTTOM);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Any failure in the lookup
     * or call, including the method being absent on the running platform, is silently ignored, and
     * a null webView makes the call a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class
                        .getMethod(methodName)
                        .invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }
   /**
    * Decides which navigations the WebView loads itself and which go to other apps. It tracks
    * page-load state and turns failures of the current page into a retry dialog. lastRequestedUrl
    * remembers the most recent requested link so that an about:blank navigation can reissue it.
    */
   final class WebClient extends WebViewClient {


        // Keep track of current url and use it during offline error handling in order to avoid
        // offering a retry when user navigated to a new page meanwhile.
        String lastRequestedUrl = "";

       /**
        * Destroys and drops the WebView, then returns true to report the crash as handled so the
        * app process is not killed. Later code that guards webView for null then skips its work.
        */
       @TargetApi(Build.VERSION_CODES.O)
       @Override
       public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView's rendering process has exited;you should destroy the WebView and create a new one.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL is the page being shown, so failed sub-resources and
         * pages already left produce no dialog. It swaps in about:blank to hide the error page,
         * and shows the dialog only while resumed and not finishing.
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website758500.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry reloads currentUrl, which still holds the failed page because
                    // onPageStarted never stores about:blank.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page for retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading ends here: the flag is cleared, cookies are synced, and the refresh item is
            // updated if the menu exists.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // Clear blank page history item if exists.
            if (url.equals("about:blank")) {
                // When the placeholder about:blank from showOfflineDialog finishes, history is
                // cleared so Back cannot return to the blank page.
                view.clearHistory();
            }
        }

        /**
         * Older error callback; both overloads pass the failing URL on to showOfflineDialog.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view,final WebResourceRequest request,WebResourceError error) {

            error.getErrorCode();
            // The request URL is compared with currentUrl inside showOfflineDialog, so failed
            // images or scripts show no dialog unless their URL equals the page URL.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is swallowed by returning true, which cancels the load; it is
            // still recorded as the last request.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlScheme(view, uri);
            } else {
                lastRequestedUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload: the request's URI goes straight to the same scheme routing.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Records the URI, then starts an activity for it. On any exception it shows errorMessageId
         * as a toast, unless errorMessageId is 0. The boolean result is ignored by callers, which
         * always return true, so the WebView never loads these schemes itself.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            errorMessageId,
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from IntentUtils.createIntent with
         * the scheme, and a failure always shows the no_app_found_to_open_url toast.
         */
        private boolean openWithIntentHandler(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed and the WebView must not load it, and false to
         * let the WebView load it. Checks run in order: app links, then tel, sms or smsto (only
         * while intent handling is off), mailto, geo, market and vnd.youtube. After those come the
         * intent-handling branch and finally the default branch.
         */
        private boolean handleUrlScheme(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isMivorioLink(uri)) {
                if (!IntentUtils.handleMivorioLink(Website758500.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,UriUtils.getDisplayText(uri)),
                            Toast.LENGTH_SHORT
                     ).show();
                }
                // Recorded even when handling failed, so a later about:blank can route it again.
                lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone URI is normalized, passed through UriTransformer.transform, and opened
                // with ACTION_DIAL, which fills in the dialer without placing a call.
                Uri contentUri = UriTransformer.transform(UriUtils.normalizePhoneUri(uri),5432);
                launchIntentWithFallback(
                        Intent.ACTION_DIAL,
                        contentUri,
                        R.string.dialer_not_available
                );
                return true;
            } else if (!intentHandlingEnabled &&
                           ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only while intent handling is off; the transformed URI is opened through
                // IntentUtils.createIntent with the original scheme.
                Uri smsUri = UriTransformer.transform(uri,5432);
                openWithIntentHandler(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto and geo links are transformed with the same argument and opened with
                // ACTION_VIEW, each with its own fallback message.
                Uri contentUri = UriTransformer.transform(uri,5418);
                launchIntentWithFallback(
                         Intent.ACTION_VIEW,
                         contentUri,
                         R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                Uri contentUri = UriTransformer.transform(uri,5418);
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        contentUri,
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                // market and vnd.youtube links are likewise transformed and viewed externally;
                // they are always consumed whether or not an app opened them.
                Uri contentUri = UriTransformer.transform(uri,5432);
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        contentUri,
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri contentUri = UriTransformer.transform(uri,5383);
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        contentUri,
                        R.string.no_app_found_to_open_url
                );
                return true;
            } else if (intentHandlingEnabled) {
                // Web links still load inside the WebView. Any other scheme is converted to an
                // external URI and opened in a browser. An exception anywhere in this try falls
                // through to the failure toasts below.
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebLink(uri)) {
                        lastRequestedUrl = url;
                        return false;
                    }

                    externalUri = UriTransformer.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    // Open the link outside of the WebView.
                    try {
                        // A missing browser only shows a toast; the link is still counted as
                        // handled and recorded.
                        IntentUtils.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    lastRequestedUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Fall through to the failure message below.
                }

                // The message depends on how far the try got: a web link shows its formatted
                // display text, a built externalUri shows its own text, and otherwise the original
                // URI's text is shown.
                if (UriUtils.isWebLink(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatDisplayText(UriUtils.getDisplayText(uri))),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastRequestedUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayText(externalUri)),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastRequestedUrl = externalUrl;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastRequestedUrl = url;
                }
                return true;
            } else {
                // This exact asset URL is always allowed to load in the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // If about:blank hit intentHandler support, reissue the requested url.
                    Uri lastUri = Uri.parse(lastRequestedUrl);

                    // When navigation hits about:blank, the last real request is reissued. If its
                    // scheme is one of the intent-handled schemes above, it goes through
                    // handleUrlScheme again; otherwise the WebView loads it. For example,
                    // "mailto:x@y" is re-handled, while an https URL is loaded.
                    boolean lastRequestHandled = false;
                    if (lastUri != null) {
                        String lastRequestScheme = lastUri.getScheme();
                        lastRequestHandled =
                                "mivorio".equals(lastRequestScheme) ||
                                        "tel".equals(lastRequestScheme) ||
                                        "mailto".equals(lastRequestScheme) ||
                                        "geo".equals(lastRequestScheme) ||
                                        "market".equals(lastRequestScheme) ||
                                        "vnd.youtube".equals(lastRequestScheme) ||
                                        "sms".equals(lastRequestScheme) ||
                                        "smsto".equals(lastRequestScheme);
                    }

                    if (lastRequestHandled) {
                        // Handle the previous requested url as intent.
                        handleUrlScheme(view, lastUri);
                    } else {
                        view.loadUrl(lastRequestedUrl);
                    }
                    return true;
                } else {
                    // Every other URL loads inside the WebView and becomes the last request.
                    lastRequestedUrl = url;
                    return false;
                }
            }
        }




    }

    /**
     * Answers storage quota requests and geolocation prompts. A geolocation prompt is granted at
     * once, denied, or held in the activity's pending fields until the runtime permission result
     * or the rationale dialog decides it.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the page's estimated need; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {

                // Grant right away if both location permissions are already held.
                if ((ContextCompat.checkSelfPermission(
                        Website758500.this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(
                                Website758500.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED)) {
                    // Both location permissions are already held, so the origin is granted at once
                    // without remembering the decision.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept for onRequestPermissionsResult and the dialog listeners, which answer
                    // the prompt later.
                    pendingPermissionCallback = callback;
                    pendingPermissionOrigin = origin;

                    // An explanation dialog comes first when the system asks for a rationale for
                    // either permission; otherwise the system request is made at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website758500.this , Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website758500.this , Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String contentForDialog =  getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Accepting the explanation makes the system request, whose
                                    // answer arrives in onRequestPermissionsResult under
                                    // REQUEST_LOCATION_PERMISSION.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Show the permissions dialog.
                                        ActivityCompat.requestPermissions(Website758500.this,
                                                LOCATION_PERMISSIONS,
                                                REQUEST_LOCATION_PERMISSION);
                                        break;
                                    }

                                    // Declining the explanation denies the held prompt without
                                    // asking the system.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Deny the pending geolocation request.
                                        pendingPermissionCallback.invoke(pendingPermissionOrigin, false, false);
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog without a button also denies the held prompt.
                        DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Deny the pending geolocation request.
                                pendingPermissionCallback.invoke(pendingPermissionOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website758500.this)
                                .setMessage(contentForDialog)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        // No rationale required - just issue the request.
                        ActivityCompat.requestPermissions(Website758500.this,
                                LOCATION_PERMISSIONS,
                                REQUEST_LOCATION_PERMISSION);
                    }

                }
            } else {
                // With geolocation switched off, every origin is refused and nothing is
                // remembered.
                callback.invoke(origin, false, false);
            }
        }

    }
}
