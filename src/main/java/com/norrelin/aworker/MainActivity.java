/*
 * Hosts the web client in one WebView and admits it only after a stored privacy-policy agreement
 * and a push-channel token. loadWebview is the central routine. Until agreement it shows the
 * policy page. After that it starts the push SDKs once, polls every 300 ms for
 * MyApplication.channelToken, then loads either the notification guide or the dashboard with
 * device and token parameters. onResume reloads the page and onStop blanks it, except while the
 * static isChoosingFile flag marks a trip to the chooser or a permission dialog. onShowFileChooser
 * and onActivityResult share uploadMessage, cam_file_data, filePath and compressPath to hand back
 * a picked or captured image.
 */
package com.norrelin.aworker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mrengineer13.snackbar.SnackBar;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotifyClickActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MainActivity extends UmengNotifyClickActivity {
    private PushAgent mPushAgent;
    WebView yunqueWebview;
    /**
     * Set to "file:" plus the camera output path once a capture file exists; onActivityResult
     * treats a non-null value as a sign that a camera result may be pending, and clears it after
     * compressing.
     */
    private String cam_file_data = null;
    /**
     * Set by selectImage to the temp directory plus "compress.png"; the compressed upload is
     * written here.
     */
    private String compressPath = "";
    /**
     * Absolute path of the camera output file, the source that afterChosePic compresses.
     */
    private String filePath = "";
    /**
     * Computed in onCreate and cleared by loadWebview after its first full load, so the guide is
     * forced at most once per activity instance.
     */
    private Boolean shouldShowNotificationGuide = false;
    private ProgressDialog processDialog = null;
    /**
     * 40000 ms in total; with 300 ms steps, 134 retries bring currentWaitTime to 40200, which is
     * the first value above the limit and triggers the timeout alert.
     */
    int MAX_WAIT_REGID_TIME = 40*1000;
    int currentWaitTime = 0;
    private Boolean sdkStarted = false;
    /**
     * Already carries a query string, so loadDashboardViewUrl appends its parameters with "&".
     */
    String yunqueUrl = "https://mworker." + MyApplication.Domain + "/login?v=1.0";
    String APIUrl = "https://api." + MyApplication.Domain + "/v1";
    String notificationGuideUrl = "https://mworker." + MyApplication.Domain + "/notification-guide";
	String privacyPolicyUrl = "https://mworker." + MyApplication.Domain + "/yunque-term-of-service";
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; it must be answered once, with null on cancel or
     * failure, and then cleared before another chooser can use it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Static so it survives across the pause and resume of a chooser or permission dialog;
     * onResume skips reloading and onStop skips blanking while it is set, which keeps the page
     * holding the pending callback alive.
     */
    public static Boolean isChoosingFile = false;
    /**
     * Runs its body once per activity instance, guarded by sdkStarted. For "umeng" it calls
     * PushAgent.onAppStart. For "huawei" it fetches the HMS token on a new thread. Any other
     * channel gets only initSDKs here.
     */
    public void startSDKs() {
        if(this.sdkStarted){
            return;
        }
        MyApplication myApp = (MyApplication) getApplicationContext();
        myApp.initSDKs();
        if(MyApplication.pushChannel.equals("umeng")) {
            mPushAgent = PushAgent.getInstance(this);

            mPushAgent.onAppStart();
        } else if(MyApplication.pushChannel.equals("huawei")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The token request runs on this separate thread so the UI thread is not
                        // held up; results reach loadWebview only through MyApplication's static
                        // fields.
                        HmsInstanceId instanceId = HmsInstanceId.getInstance(MainActivity.this);
                        String appId = "YOUR_HMS_APP_ID";
                        String tokenScope = "HCM";
                        String token = instanceId.getToken(appId, tokenScope);
                        // 判断token是否为空
                        if(!TextUtils.isEmpty(token)) {
                            // Publishing the token is what ends loadWebview's polling. The welcome
                            // message goes out only while no regID is stored, so after the first
                            // save later tokens are neither saved nor announced.
                            MyApplication.channelToken = token;
                            if (isNewRegid(getApplicationContext())) {
                                saveRegid(getApplicationContext(), token);
                                HttpUtils.sendWelcomMessage(token, "android-huawei");
                            }
                        }
                        Log.i(MyApplication.TAG, "get token: " + token);
                    } catch (ApiException e) {
                        Log.i(MyApplication.TAG, "get token error" + e.getMessage());
                        // A result of -1 makes loadWebview show the failure alert at once instead
                        // of waiting out MAX_WAIT_REGID_TIME.
                        MyApplication.deviceTokenRegisterResult = -1;
                        MyApplication.deviceTokenRegisterFailReason = "HMS getToken error " + e.getMessage();
                    }
                }
            }.start();
        }
        // Set right after the thread starts, so the token may still be missing; loadWebview's
        // polling covers that gap.
        this.sdkStarted = true;
    }
    /**
     * Sets the theme before super.onCreate, configures the WebView and its clients, and loads no
     * URL; the first page load comes from onResume through loadWebview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(MyApplication.TAG, "MainActivity 创建");
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // prepare for a progress bar dialog
        ProgressDialog pd = ProgressDialog.show(this, "", "云雀载入中…", true);
        // Kept in a field so loadWebview and makeNotice can later change its text or hide it;
        // onPageFinished dismisses it.
        processDialog = pd;

        // The guide is forced when notifications are off or when the "hasOpen" preference was
        // never written.
        shouldShowNotificationGuide = !NotificationUtils.isNotificationEnabled(this) || getIsFirstOpen();
        yunqueWebview = findViewById(R.id.webview);
        WebSettings webSetting = yunqueWebview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDatabaseEnabled(true);
        yunqueWebview.setBackgroundColor(Color.parseColor("#fbf9fe"));
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote debugging is turned on only when the installed build carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        yunqueWebview.setWebViewClient(new WebViewClient() {
            // The page signals commands by navigating to marker URLs, matched as substrings. The
            // notification marker opens system settings and cancels the navigation. The
            // direct-access and accept-TOS markers blank the page and rerun loadWebview.
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                if(url.contains("/yunque_turn_on_notification")) {
                    NotificationUtils.autoNavigateToSetting(MainActivity.this);
                    return true;
                }
                if(url.contains("/yunque_direct_access")) {
                    destroyWebview();
                    loadWebview();
                }
                if(url.contains("/yunque_accept_tos")) {
                    // Agreement is stored before the reload so loadWebview's check passes and the
                    // page moves past the policy gate.
                    setHasAgreed();
                    destroyWebview();
                    loadWebview();
                }
                // OAuth and update links are handed to an outside app; true is returned even when
                // none resolves, so the WebView never loads them.
                if(url.contains("api.weibo.com/oauth2/authorize") || url.contains("update?version=latest")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                return false;
            }

            // The first finished page dismisses the loading dialog. Clearing history after every
            // page keeps the back key from stepping back into earlier pages such as the
            // about:blank left by destroyWebview.
            public void onPageFinished(WebView view, String url){
                if(pd != null && pd.isShowing()) {
                    try{
                        pd.dismiss();
                    }catch(Exception ignored){
                    }
                }
                // clear history url
                yunqueWebview.clearHistory();
            }
        });
        // 同意文件选择
        yunqueWebview.setWebChromeClient(new WebChromeClient(){
            // isChoosingFile is set before the permission check so the lifecycle callbacks keep
            // the page. If permissions are missing they are requested and false is returned, so
            // the page gets no chooser on this attempt.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                isChoosingFile = true;
                if (file_permission()){
                    // Prepares the compression target before the intents are built, because
                    // onActivityResult compresses into compressPath.
                    selectImage();
                    // An earlier unanswered callback is released with null before it is replaced.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    uploadMessage = filePathCallback;

                    Intent capture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent cmr_intent = capture_intent;
                    // cmr_intent becomes null only when a camera app resolves but the temp file
                    // cannot be made; when no camera app resolves, the unmodified capture intent
                    // stays in the array.
                    if (capture_intent.resolveActivity(getPackageManager()) != null) {
                        File pic_file = null;
                        try {
                            pic_file = createImageFile();
                            capture_intent.putExtra("PhotoPath", cam_file_data);
                        } catch (IOException ex) {
                            Log.e("debug", "Image file creation failed", ex);
                        }
                        if (pic_file != null) {
                            // Both fields are set only after the file exists; onActivityResult
                            // later reads them to find and compress the captured photo.
                            cam_file_data = "file:" + pic_file.getAbsolutePath();
                            filePath = pic_file.getAbsolutePath();
                            capture_intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(pic_file));
                            cmr_intent = capture_intent;
                        }else{
                            cmr_intent = null;
                        }
                    }

                    // 选择文件
                    Intent picSlt_intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The gallery intent is the chooser's main target, limited to openable image
                    // content; the camera intent goes in as an extra initial choice.
                    picSlt_intent.addCategory(Intent.CATEGORY_OPENABLE);
                    picSlt_intent.setType("image/*");

                    Intent[] intentArray;
                    if(cmr_intent != null){
                        intentArray = new Intent[]{cmr_intent};
                    } else
                    {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

                    chooserIntent.putExtra(Intent.EXTRA_INTENT, picSlt_intent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片上传方式");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    try {
                        startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // With no chooser activity, the callback is dropped and false tells the
                        // WebView that no chooser is showing.
                        uploadMessage = null;
                        Toast.makeText(MainActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                return false;
            }
            // Single-URI variant that only stores mUploadMessage and launches an image chooser
            // under FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                isChoosingFile = true;
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }
        });
        // 添加js和java交互回调
        yunqueWebview.addJavascriptInterface(new WebViewJavaScriptInterface(this), "APP");
        // 注册后可直接长按弹出菜单
        registerForContextMenu(yunqueWebview);

    }

    /**
     * On cancel the callback receives null. Otherwise, a result intent carrying clip data or a
     * data string, or any non-null result when no camera file was prepared, is parsed by
     * parseResult. Any other case, such as a null intent after a capture, compresses filePath into
     * compressPath and returns that single file, or null if compression failed.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED && requestCode == REQUEST_SELECT_FILE)
        {
            // 取消也会走这一步
            if (uploadMessage != null)
                uploadMessage.onReceiveValue(null);
            uploadMessage = null;
            return;
        }
        if (requestCode == REQUEST_SELECT_FILE)
        {
            if (uploadMessage == null)
                return;
            Uri[] uris = null;
            // Example: a camera capture that returns an intent with neither data nor clip data
            // while cam_file_data is set falls to the else branch and uploads the compressed
            // photo.
            if(intent != null && (intent.getClipData() != null || intent.getDataString() != null || cam_file_data==null)){
                uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            } else
            {
                Uri compressed = afterChosePic(filePath, compressPath);
                uris = compressed == null ? null : new Uri[]{compressed};
                cam_file_data = null;
            }
            uploadMessage.onReceiveValue(uris);
            uploadMessage = null;
        }
    }

    @Override
    protected void onResume() {
       super.onResume();

        // Clear All Notification show
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Notifications are cleared on every resume. The launcher badge is reset only after
        // agreement; the content-provider call throws on launchers without that provider, and the
        // exception is swallowed.
        nm.cancelAll();
        if(getIsAgreed() == true) {
            try{
                //reset badge number when done reading
                Bundle localBundle = new Bundle();
                localBundle.putString("package", "com.norrelin.aworker");
                localBundle.putString("class", "com.norrelin.aworker.MainActivity");
                localBundle.putInt("badgenumber", 0);
                this.getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, localBundle);
            }catch(Exception ignored){
            }
        }
        // Coming back from a chooser or permission dialog skips the reload, and the flag is reset
        // so the next normal resume reloads.
        if(!isChoosingFile) {
            loadWebview();
        }
        isChoosingFile = false;
        Log.e("debug", "app resume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // chrome select image
        if(!isChoosingFile && !isOnNotificationView()){
            // The page is left in place while a file is being chosen or the notification guide is
            // open, so the user can return from system settings to the same guide.
            destroyWebview();
        }
        Log.e("debug", "app stopped");
    }

    @Override
    protected void onDestroy() {
        Log.i(MyApplication.TAG, "MainActivity.onDestroy");
        Log.e("debug", "app destroyed");
        super.onDestroy();
    }

    /**
     * Back with WebView history steps back and consumes the key. Every other case returns false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (yunqueWebview.canGoBack())) {
            yunqueWebview.goBack(); //goBack()表示返回WebView的上一页面
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Push intents delivered through the base class are only logged here, by their "body" extra.
     */
    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Log.i("debug", body);
    }

    /**
     * Three gates run in order: the stored agreement, then the push token (retried every 300 ms
     * via Handler until it appears, fails or times out), then the page choice. Each retry
     * re-enters this method, so the gates are checked again on every attempt.
     */
    private void loadWebview(){
        Log.i(MyApplication.TAG, getIsAgreed() ? "privacy policy agreed" : "privacy policy not agreed");
        if(getIsAgreed() == false){
            loadPrivacyPolicyUrl();
            return;
        }
        startSDKs();
        // should wait regid set
        if (MyApplication.channelToken.isEmpty()) {
            // Both failure paths show a blocking alert whose only button finishes the activity and
            // ends the process.
            if(MyApplication.deviceTokenRegisterResult == -1){
                makeExitAlert("很抱歉，启动失败","推送注册失败(" + MyApplication.deviceTokenRegisterFailReason + ")，请关闭按钮后重新打开App，如多次不成功请截图联系客服");
            } else if (this.currentWaitTime > MAX_WAIT_REGID_TIME) {
                makeExitAlert("很抱歉，启动失败","获取设备ID超时，请关闭按钮后重新打开App，如多次不成功请截图联系客服");
            } else {
                // Each step adds 300 to currentWaitTime, which is never reset here, so the 40000
                // ms budget runs across all calls on this activity instance.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        Log.i(MyApplication.TAG, "webview waiting for regid...");
                        currentWaitTime = currentWaitTime + 300;
                        loadWebview();
                    }
                }, 300);
            }
            return;
        }
        this.processDialog.setMessage("网络载入中…");
        // load notification guide page
        if(this.shouldShowNotificationGuide == true || isOnNotificationView()) {
            // Staying on the guide also counts, so a resume while the guide is open goes back
            // through loadNotificationViewUrl rather than to the dashboard.
            loadNotificationViewUrl();
        } else {
            loadDashboardViewUrl();
        }
        // make sure only first open will show notification view
        this.shouldShowNotificationGuide = false;
    }

	private void loadPrivacyPolicyUrl(){
		yunqueWebview.loadUrl(privacyPolicyUrl);
		Log.i(MyApplication.TAG, "webview start load " + privacyPolicyUrl);
	}
    private void loadNotificationViewUrl(){
        String device = NotificationUtils.getDeviceName();
        String os = NotificationUtils.getOSVersion();
        Boolean isFirstOpen = getIsFirstOpen();
        String mobile_id = MyApplication.channelToken;
        String openType = isFirstOpen ? "first" : "not_first";
        // Device name and token are URL-encoded; the OS version and SDK number go in as they are.
        String url = notificationGuideUrl + "?device=" + urlEncode(device) +
                "&os=" + os +
                "&SDK=" + android.os.Build.VERSION.SDK_INT +
                "&open_type=" + openType +
                "&mobile_id=" + urlEncode(mobile_id) +
                "&mobile_type=android-" + MyApplication.pushChannel;
        // When the guide is already showing, only the automatic variant (a URL without "manual")
        // is reloaded, with reopen=true; the manual variant is left as it is.
        if(isOnNotificationView()) {
            // pressed back btn
            if(!isOnAutoNotificationView())return;
            url += "&reopen=true";
        }
        yunqueWebview.loadUrl(url);
        Log.i(MyApplication.TAG, "webview start load " + url);
    }

    private void loadDashboardViewUrl(){
        String mobile_id = MyApplication.channelToken;
        String device = NotificationUtils.getDeviceName();
        String os = NotificationUtils.getOSVersion();
        // The "_" parameter is a random number from 0 to 9999998, which makes each dashboard URL
        // differ between loads.
        String url = yunqueUrl + "&mobile_id=" + urlEncode(mobile_id) +
                "&mobile_type=android-" + MyApplication.pushChannel +
                "&device=" + urlEncode(device) +
                "&os=" + os +
                "&SDK=" + android.os.Build.VERSION.SDK_INT +
                "&_=" + new Random().nextInt(9999999);
        yunqueWebview.loadUrl(url);
        Log.i(MyApplication.TAG, "webview start load " + url);

        // Clear All Notification show
        if (!getHasOpen()) {
            // MiPush notifications are cleared only before the first dashboard load; setHasOpen
            // then makes getIsFirstOpen false for all later launches.
            MiPushClient.clearNotification(this.getApplicationContext());
        }

        setHasOpen();
    }
    /**
     * Blanks the page instead of destroying the WebView, so loadWebview can reuse the same
     * instance and isOnNotificationView turns false.
     */
    private void destroyWebview(){
        yunqueWebview.loadUrl("about:blank");
    }
    /**
     * If compression throws, null is returned and the page gets no file.
     */
    private Uri afterChosePic(String file_path,String compress_path){
        //相机/相册返回的图片路径，压缩后图片的保存路径
        File file = null;
        try {
            // Any exception from compression turns into a null result, and onActivityResult then
            // sends null to the page.
            file = FileUtils.compressFile(file_path, compress_path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }
    private void selectImage(){
        // 图片压缩到本地的地址为compressPath
        compressPath = Environment.getExternalStorageDirectory().getPath() + "/QWB/temp";
        File file=new File(compressPath);
        if(!file.exists()){
            file.mkdirs();
        }
        compressPath = compressPath + File.separator + "compress.png";
        File file2 = new File(compressPath);
        if(file2.exists()){
            file2.delete();
        }
    }
    /**
     * The name is "img_" plus a yyyyMMdd_HHmmss stamp and "_", and createTempFile appends a unique
     * suffix and ".jpg" in the public Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
    /**
     * From API 23, both storage and camera must already be granted; otherwise both are requested
     * under code 1 and false makes the caller give up this attempt. Below API 23 it always returns
     * true.
     */
    public boolean  file_permission() {
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }
    /**
     * Sets isChoosingFile before requesting, so the pause and resume caused by the permission
     * dialog do not reload or blank the page.
     */
    public boolean  storage_permission() {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isChoosingFile = true;
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A long press on an image, or on an image inside a link, adds a single save item.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final WebView.HitTestResult webViewHitTestResult = yunqueWebview.getHitTestResult();
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle("");
            menu.add(Menu.NONE, 1, Menu.NONE, "保存图片")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if(!storage_permission()) {
                                return false;
                            }
                            // getExtra gives the image's URL; invalid URLs only show the failure
                            // toast.
                            String DownloadImageURL = webViewHitTestResult.getExtra();
                            if (URLUtil.isValidUrl(DownloadImageURL)) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadImageURL));

                                request.allowScanningByMediaScanner();
                                // ".jpg" is always appended to the guessed name, so a URL ending
                                // in photo.png is saved as photo.png.jpg in DCIM.
                                String fileName = URLUtil.guessFileName(DownloadImageURL,null,null);
                                fileName += ".jpg";
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, fileName);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                dm.enqueue(request);
                                // The success toast appears as soon as the request is queued,
                                // before the download finishes.
                                Toast.makeText(MainActivity.this,"图片下载成功",Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(MainActivity.this,"图片下载失败",Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    });
        }
    }

    /**
     * Flags live in the private "data" preferences file as the string "true", and every reader
     * compares against that exact string.
     */
    private void setHasOpen() {
        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("hasOpen", "true");
        editor.commit();
    }
    private boolean getHasOpen() {
        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        String hasOpen = data.getString("hasOpen", "");
        return hasOpen.equals("true");
    }
    private void setHasAgreed() {
        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("hasAgreed", "true");
        editor.commit();
    }
    private boolean getIsFirstOpen() {
        return !getHasOpen();
    }
    private boolean getIsAgreed() {
        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        String hasAgreed = data.getString("hasAgreed", "");
        return hasAgreed.equals("true");
    }
    private boolean isOnNotificationView(){
        Boolean result = false;
        try {
            String currentUrl = yunqueWebview.getUrl();
            // getUrl can be null before any load; the resulting exception is caught and read as
            // "not on the guide".
            result = currentUrl.contains("notification-guide");
        }catch (Exception e){
            result = false;
        }
        return result;
    }

    /**
     * The automatic guide is any guide URL without "manual"; it uses the same null handling as
     * isOnNotificationView.
     */
    private boolean isOnAutoNotificationView(){
        Boolean result = false;
        try {
            String currentUrl = yunqueWebview.getUrl();
            result = currentUrl.contains("notification-guide") && !currentUrl.contains("manual");
        }catch (Exception e){
            result = false;
        }
        return result;
    }

    /**
     * UTF-8 is always available on Java, so the catch branch only turns the checked exception into
     * an unchecked one.
     */
    private String urlEncode(String str){
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }
    }
    /**
     * Hides the loading dialog and shows a SnackBar; the duration is cast to short, so values
     * above 32767 wrap.
     */
    private void makeNotice(String content, SnackBar.Style style, int duration){
        this.processDialog.hide();
        new SnackBar.Builder(
                MainActivity.this)
                .withMessage(content)
                .withStyle(style)
                .withDuration((short)duration)
                .show();
    }

    /**
     * The dialog cannot be cancelled, so its single button, which finishes the activity and calls
     * System.exit(0), is the only way out.
     */
    private void makeExitAlert(String title, String content){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content)
               .setTitle(title)
               .setCancelable(false)
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The delay is in milliseconds and goes straight to postDelayed; afterwards the activity
     * finishes and the process exits.
     */
    private void exitInSeconds(int ms){
        new Handler().postDelayed(new Runnable(){
            public void run() {
                MainActivity.this.finish();
                System.exit(0);
            }
        }, ms);
    }

    /**
     * 检测regID是否保存
     */
    public boolean isNewRegid(Context context) {
        // Returns true only when no regID string is stored, so only the first token ever saved
        // counts as new.
        SharedPreferences preferences = context.getSharedPreferences("data", MODE_PRIVATE);
        String regIDs = preferences.getString("regID", "");
        return regIDs.isEmpty();
    }

    /**
     * 保存 regID
     */
    public void saveRegid(Context context, String regID) {
        // Uses commit, which writes synchronously; here it runs on the HMS token thread.
        SharedPreferences preferences = context.getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("regID", regID);
        edit.commit();
    }
}
