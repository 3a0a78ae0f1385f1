/*
 * Robolectric tests of MainActivity as seen from outside: the terms page, how each push channel's
 * token reaches the page URL and a single welcome message, exit alerts, the notification guide,
 * link handling, the file chooser, image saving, the back key and reloads. A local HttpServer on a
 * free port queues the welcome-message posts, and setUp points HttpUtils.APIUrl at it. Helpers
 * launch the activity through an ActivityController, call the WebView shadow's WebViewClient and
 * WebChromeClient as the page would, and pump the main looper until a condition holds.
 */
package com.norrelin.aworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.hihonor.push.sdk.HonorPushClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://mworker.example.com";
    /** Welcome messages that reached the API, as form bodies. */
    private static final BlockingQueue<String> welcomes = new LinkedBlockingQueue<>();
    /**
     * Static, so it is created by the first setUp and reused by every later test in the same JVM.
     */
    private static HttpServer api;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every value the activity passes to the file callback, in order and including nulls; the
     * chooser test indexes it by call count.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // each test is a fresh process
        MyApplication.channelToken = "";
        MyApplication.deviceTokenRegisterResult = 0;
        // MyApplication and MainActivity keep this state in static fields that a test may leave
        // set. Resetting them keeps one test's token, failure result or chooser flag out of the
        // next.
        MainActivity.isChoosingFile = false;
        if (api == null) {
            // Port 0 lets the system pick a free port; the real one is read back from getAddress
            // below.
            api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            api.createContext("/v1/welcome-message", exchange -> {
                // The body is stored still URL-encoded, so tests compare it with the exact string
                // HttpUtils builds.
                welcomes.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // Length -1 means no response body; closing ends the exchange, so the app's
                // getResponseCode call can return.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            api.start();
        }
        // HttpUtils reads this when it builds each request, so the app's welcome post goes to the
        // local server.
        HttpUtils.APIUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/v1";
        // Drops any post whose background thread finished after the previous test ended.
        welcomes.clear();
    }

    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible. A later launch replaces both
        // controller and activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    private boolean follow(String url) {
        // Calls the activity's WebViewClient as a link tap would. True means the activity handled
        // the URL itself rather than letting the WebView load it.
        WebView web = activity.yunqueWebview;
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private String url() {
        return activity.yunqueWebview.getUrl();
    }

    /**
     * Up to 200 rounds: each sleeps 20 ms of real time, so background threads such as the welcome
     * post can run, then advances the paused main looper by 150 ms. That is at most 30 s of looper
     * time. It returns without failing, and the asserts that follow report the outcome.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** The exit alert's message, if one shows. */
    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Right after launch the latest dialog is the loading ProgressDialog, a subclass of
        // AlertDialog. It is reported as no alert, so callers can wait for a real one.
        return dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Launches, agrees to the terms and waits for the page that follows the token, or an alert. */
    private MainActivity launchAgreed() throws InterruptedException {
        launch();
        follow(SITE + "/yunque_accept_tos");
        // Stops on whichever comes first: a URL carrying mobile_id, which needs a token, or an
        // alert, which the failure tests expect.
        idleUntil(() -> url().contains("mobile_id=") || alert() != null);
        return activity;
    }

    private void resume() {
        // Runs the whole leave-and-return sequence, so onRestart and onResume both fire as when
        // the user comes back from another screen.
        controller.pause().stop().restart().resume();
    }

    private void postNotification() {
        // Gives the tests a posted notification whose removal they can then check.
        app.getSystemService(NotificationManager.class).notify(1, new Notification());
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    private void runStartedHonorService() {
        // Robolectric only records startService calls. This takes the next recorded one, checks
        // that it targets HonorPushService, and runs it so its token callback executes.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HonorPushService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HonorPushService.class, started).create().startCommand(0, 1);
    }

    private void noNetwork() {
        // Without an active network, Umeng registration and the HMS token request fail with "no
        // network", as the alerts asserted below show.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void startShowsTermsUntilAgreed() throws Exception {
        launch();
        // The loading dialog is up as soon as the activity is set up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SITE + "/yunque-term-of-service", url());
        assertTrue(shadowOf(activity.yunqueWebview).getJavascriptInterface("APP") instanceof WebViewJavaScriptInterface);

        follow(SITE + "/yunque_accept_tos");
        idleUntil(() -> url().contains("mobile_id="));
        // A first open lands on the notification guide even with notifications allowed. The second
        // launch in the next test goes to login instead.
        assertTrue(url().startsWith(SITE + "/notification-guide?"));
    }

    @Test
    public void umengTokenReachesDashboardAndFirstOpenIsRecorded() throws Exception {
        launchAgreed();
        String token = MyApplication.channelToken;
        // The default maker here is neither huawei nor honor, so Umeng is the channel. Its token
        // arrives on the main looper during launchAgreed.
        assertFalse(token.isEmpty());
        postNotification();
        // Direct access opens the login page with the token, and every posted notification is
        // expected to be gone afterwards.
        follow(SITE + "/yunque_direct_access");
        // Only the prefix is compared here and a fragment below, because the device value varies
        // and nothing after _= is checked.
        assertTrue(url(), url().startsWith(SITE + "/login?v=1.0&mobile_id=" + token + "&mobile_type=android-umeng&device="));
        assertTrue(url().contains("&os=" + NotificationUtils.getOSVersion() + "&SDK=35&_="));
        assertEquals(0, notifications());

        // opened before, notifications on: straight to the dashboard
        launch();
        assertTrue(url().startsWith(SITE + "/login?"));
    }

    @Test
    public void huaweiTokenIsSavedAndAnnouncedOnce() throws Exception {
        // Upper case on purpose: MyApplication compares the maker with equalsIgnoreCase.
        ShadowBuild.setManufacturer("HUAWEI");
        launchAgreed();
        String first = MyApplication.channelToken;
        assertTrue(url().contains("mobile_id=" + first + "&mobile_type=android-huawei"));
        // The post runs on its own thread, so poll waits up to 5 s instead of checking at once.
        assertEquals("mobile_id=" + first + "&mobile_type=android-huawei", welcomes.poll(5, TimeUnit.SECONDS));

        MyApplication.channelToken = "";
        launch();
        // The token was cleared above, so this wait ends only when the second launch has fetched a
        // new one.
        idleUntil(() -> !MyApplication.channelToken.isEmpty());
        assertFalse(first.equals(MyApplication.channelToken));
        assertEquals(first, app.getSharedPreferences("data", 0).getString("regID", ""));
        // The new token differs, yet the saved regID keeps the first one, and no second welcome
        // arrives within 500 ms. Only the token that was first saved is announced.
        assertNull(welcomes.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void honorTokenArrivesThroughTheServiceAndIsAnnouncedOnce() throws Exception {
        ShadowBuild.setManufacturer("Honor");
        launch();
        follow(SITE + "/yunque_accept_tos");
        // By now a start of HonorPushService has been recorded; running it delivers the token that
        // the URL wait below needs.
        runStartedHonorService();
        String first = MyApplication.channelToken;
        idleUntil(() -> url().contains("mobile_id="));
        assertTrue(url().contains("mobile_id=" + first + "&mobile_type=android-honor"));
        assertEquals("mobile_id=" + first + "&mobile_type=android-honor", welcomes.poll(5, TimeUnit.SECONDS));

        // a later token is kept in memory only
        HonorPushClient.getInstance().init(app, true);
        // The direct init call above records a second service start, carrying a different token.
        runStartedHonorService();
        assertFalse(first.equals(MyApplication.channelToken));
        assertEquals(first, app.getSharedPreferences("data", 0).getString("regID", ""));
        assertNull(welcomes.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedOrMissingTokenShowsTheExitAlert() throws Exception {
        noNetwork();
        launchAgreed();
        // The reason text is MyApplication's "Umeng register error " + code + " " + message,
        // wrapped in a fixed prompt.
        assertEquals("推送注册失败(Umeng register error -1 no network)，请关闭按钮后重新打开App，如多次不成功请截图联系客服", alert());

        // The Umeng failure set this static to -1, so it is reset before the next launch.
        MyApplication.deviceTokenRegisterResult = 0;
        ShadowBuild.setManufacturer("HUAWEI");
        // The network is still null, so the HMS token request fails in the same way.
        launchAgreed();
        assertTrue(alert().contains("(HMS getToken error no network)"));

        // honor's service never runs: no token
        MyApplication.deviceTokenRegisterResult = 0;
        ShadowBuild.setManufacturer("HONOR");
        launch();
        // Nothing runs the recorded Honor service start, so no token arrives. No alert is expected
        // after 40 s of looper time, and the timeout alert one second later, which puts the
        // deadline between 40 and 41 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(alert());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alert().startsWith("获取设备ID超时"));
        // Not cancelable: back or a tap outside cannot dismiss it.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void notificationGuideOpensSettingsAndReloadsOnReturn() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        launchAgreed();
        String token = MyApplication.channelToken;
        // The device value is URL-encoded because maker and model are joined by a space;
        // open_type=first marks the first open.
        assertEquals(SITE + "/notification-guide?device=" + URLEncoder.encode(NotificationUtils.getDeviceName(), "UTF-8")
                + "&os=" + NotificationUtils.getOSVersion() + "&SDK=35&open_type=first&mobile_id=" + token
                + "&mobile_type=android-umeng", url());

        // True: the activity handles this link by starting the settings screen instead of loading
        // a page.
        assertTrue(follow(SITE + "/yunque_turn_on_notification"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The app's own package, as NotificationUtils passes it on API 26 and later.
        assertEquals("com.norrelin.aworker", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        resume();
        // Coming back from settings reloads the generated guide URL with &reopen=true appended.
        assertTrue(url().endsWith("&reopen=true"));

        // the manual guide is left as it is
        String manual = SITE + "/notification-guide?manual=1";
        // Loaded straight into the WebView, so its query lacks the generated parameters, and
        // resume is expected not to rewrite it.
        activity.yunqueWebview.loadUrl(manual);
        resume();
        assertEquals(manual, url());
    }

    @Test
    public void externalLinksNeverLoadInTheWebView() throws Exception {
        launch();
        // An api.weibo.com OAuth link is consumed: the WebView does not load it and no activity
        // starts.
        assertTrue(follow("https://api.weibo.com/oauth2/authorize?client_id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String update = SITE + "/update?version=latest";
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // A browser with an https VIEW filter is registered, so the intent for the update link has
        // a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(follow(update));
        assertEquals(update, shadowOf(activity).getNextStartedActivity().getDataString());
        // The update link leaves the app, and the WebView stays on the terms page.
        assertEquals(SITE + "/yunque-term-of-service", url());
    }

    private boolean showFileChooser() {
        WebView web = activity.yunqueWebview;
        ValueCallback<Uri[]> callback = chosen::add;
        // Null params are passed. The return value says whether the activity took the request; its
        // answer later lands in chosen.
        return shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
    }

    /** The WebView's own parsing of a chooser's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data URI gives a one-element array. A cancel, or an OK without
            // data, gives null, and the && stops data.getData() from running on a null Intent.
            return resultCode == Activity.RESULT_OK && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = WebViewFileChooserParams.class)
    public void fileInputUploadsGalleryPicksAndCompressedPhotos() throws Exception {
        launch();
        assertFalse(showFileChooser());
        // Without these permissions the chooser is refused and a request is made whose second
        // entry is CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // The capture target is expected under the public Pictures folder, which has to exist
        // before the chooser opens.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        assertTrue(showFileChooser());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the camera intent in EXTRA_INITIAL_INTENTS. The test writes a
        // 3000×2000 PNG itself to the camera intent's EXTRA_OUTPUT.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a file choice under way: stop and resume leave the page alone
        controller.pause().stop();
        // OK with no data is the camera case: parseResult gives null and the photo at EXTRA_OUTPUT
        // is used.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertEquals(SITE + "/yunque-term-of-service", url());
        File compressed = new File(chosen.get(0)[0].getPath());
        // The page receives the compressed copy, not the original photo.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "QWB/temp/compress.png"), compressed);
        // FileUtils halves 3000 twice, since 1500 is still above 1280, giving 3000/4 = 750.
        assertEquals(750, BitmapFactory.decodeFile(compressed.getPath()).getWidth());

        // a second input answers the first, still pending, with null
        showFileChooser();
        showFileChooser();
        // chosen[1] is the first of the two, answered with null; chosen[2] is what the second
        // one's result produces.
        assertNull(chosen.get(1));
        Uri picked = Uri.parse("content://media/external/images/1");
        // A gallery pick comes back as data, which the shadowed parseResult turns into a single
        // URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen.get(2)[0]);

        showFileChooser();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancel answers null.
        assertNull(chosen.get(3));

        // the compressed copy cannot be written, as a folder holds its path: the page gets no file
        showFileChooser();
        new File(Environment.getExternalStorageDirectory(), "QWB/temp/compress.png").mkdir();
        // FileOutputStream cannot open a directory, so compression fails, and the callback is
        // still answered, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertNull(chosen.get(4));

        // recreated while the chooser is open, the activity has no callback to cancel
        showFileChooser();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // recreate() builds a new activity. The old chooser's result does not reach chosen, which
        // keeps 5 entries (indices 0 to 4).
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(5, chosen.size());
    }

    private void saveImage(String url) {
        // Fakes a long press on an image: the hit test reports IMAGE_TYPE with this URL, the
        // activity fills the menu, and item 1 is invoked.
        shadowOf(activity.yunqueWebview).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.yunqueWebview, null);
        assertEquals("保存图片", menu.findItem(1).getTitle().toString());
        menu.performIdentifierAction(1, 0);
    }

    @Test
    public void savingAnImageQueuesItsDownload() throws Exception {
        launch();
        saveImage("https://img.example.com/a.png");
        // Without storage permission the activity asks for WRITE_EXTERNAL_STORAGE, and no download
        // is queued yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveImage("https://img.example.com/a.png");
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The file is named after the URL's last segment plus .jpg, so a.png becomes
        // DCIM/a.png.jpg.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/DCIM/a.png.jpg"));
        assertEquals("图片下载成功", ShadowToast.getTextOfLatestToast());

        saveImage("not a url");
        assertEquals("图片下载失败", ShadowToast.getTextOfLatestToast());
        // The invalid URL shows the failure toast and queues nothing; the single request is the
        // earlier save.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void backKeyGoesBackInTheWebView() {
        launch();
        // False with an empty history, so the system handles the key.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(activity.yunqueWebview).pushEntryToHistory(SITE + "/a");
        shadowOf(activity.yunqueWebview).pushEntryToHistory(SITE + "/b");
        // With two history entries the key goes to goBack and is reported as consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.yunqueWebview).getGoBackInvocations());
    }

    @Test
    public void stopBlanksThePageAndResumeReloadsIt() throws Exception {
        launchAgreed();
        follow(SITE + "/yunque_direct_access");
        postNotification();
        controller.pause().stop();
        // Stopping puts a blank page in the WebView.
        assertEquals("about:blank", url());
        controller.restart().resume();
        assertTrue(url().startsWith(SITE + "/login?"));
        // Resuming reloads the login page and clears the notification posted before the stop.
        assertEquals(0, notifications());
    }

    @Test
    public void clickedPushMessageReachesOnMessage() {
        // A launch intent carrying a body extra, as when a push message is clicked; the test
        // expects the body logged under tag "debug".
        Intent click = new Intent(app, MainActivity.class).putExtra("body", "{\"title\":\"hi\"}");
        Robolectric.buildActivity(MainActivity.class, click).setup();
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("{\"title\":\"hi\"}")));
    }
}
