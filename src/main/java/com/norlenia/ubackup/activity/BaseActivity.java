/*
 * Gives every screen that extends it a shared setup and a set of helpers. On creation it resets a
 * test-server flag, makes the status bar transparent with light icons, records the screen width,
 * prepares the root folder and asks for storage permissions. setContentView wires an optional
 * toolbar with a back icon, and the home button goes back. The cloud restore runs downloadFile,
 * then downloadZIP, then fileLogic: the archive URL passes through the downloadUrl field, and the
 * archive is unzipped two seconds after the download reports completion. The login helpers store
 * the session, the user id and the avatar under preference keys that downloadFile and measureSpace
 * read and that cleanUserInfoFromSystem clears.
 */
package com.norlenia.ubackup.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.MeasureSpaceInfo;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.download.DownloadManager;
import com.norlenia.ubackup.download.FileCallBack;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SendBroadcastManager;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.TypefaceUtil;
import com.norlenia.ubackup.util.ZipUtil;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Stored by setSlide; no code in this class reads it.
     */
    protected boolean isSlide = false;
    /**
     * Static, so one value is shared by every activity that extends this class.
     */
    public static String defaultSmsPackage = null;
    /**
     * Written by downloadFile from the first cloud entry and read by downloadZIP; it stays empty
     * until a listing succeeds.
     */
    public String downloadUrl = "";//云盘数据压缩包下载地址

    public void setSlide(boolean slide) {
        isSlide = slide;
    }

    /**
     * The window's decor view cast to a FrameLayout; the slide animations move its X so the whole
     * window content shifts at once.
     */
    private FrameLayout decorView;//滑动时，对内容区并排的实现
    private float downX;
    /**
     * Only screenWidth is filled, from the display metrics in onCreate; it is the end position
     * used by continueMove.
     */
    float screenWidth,screenHeight;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //用于切换到测试服务器
        SharedPreferencesHelper.setSharedBoolean("switchTestServer",false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The layout flags let content draw under the transparent status bar, and the
        // light-status-bar flag switches its icons to a dark color.
        getWindow().getDecorView().setSystemUiVisibility
                ( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        LogUtil.i(TAG,""+getLocalClassName());
        // Called for its side effect of creating the app's external files directory on every
        // volume (the SD card too, where backups go); the returned paths are not used.
        getExternalFilesDirs(null);
        decorView = (FrameLayout) getWindow().getDecorView();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Runs before checkPermission, so on a first launch it may run before storage access has
        // been granted.
        FileUtil.getRootFolder();
        // The boolean result is ignored; the outcome of the request arrives later in
        // onRequestPermissionsResult.
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same call is made in onResume and in onPause, so it runs on each transition into and
        // out of the foreground.
        ElinkDeviceUtils.setEinkModeGLD();

    }

    @Override
    protected void onPause() {
        ElinkDeviceUtils.setEinkModeGLD();
        super.onPause();
    }
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without a view of this id keep the default action bar and get no back icon.
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.back);
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is not null here because setSupportActionBar was just called
            // with a toolbar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.zs_svg_back);
            // The font is applied only if the title was already set when the layout was inflated;
            // a title set later is not found here and keeps its default typeface.
            TextView title = getToolbarTitleView(toolbar);
            if (title != null) {
                Typeface typeface = TypefaceUtil.create("zs-noto-regular");
                title.setTypeface(typeface);
            }
        }
    }

    /**
     * Finds the TextView that Toolbar creates for its title: the child whose text equals the
     * toolbar title and that has no id. It returns null when the title is empty or no child
     * matches, for example a TextView with an id placed in the layout, even if its text is the
     * same.
     */
    public TextView getToolbarTitleView(Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        TextView textView = null;
        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View v = toolbar.getChildAt(i);
                if (v != null && v instanceof TextView) {
                    textView = (TextView) v;
                    CharSequence textViewTitle = textView.getText();
                    if (!TextUtils.isEmpty(textViewTitle)
                            && title.equals(textViewTitle)
                            && textView.getId() == View.NO_ID) {
                        break;
                    } else {
                        // Clears the candidate so that a non-matching last TextView is not
                        // returned after the loop ends.
                        textView = null;
                    }
                }
            }
        }
        return textView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as the home item, so it behaves like the system back
            // button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up the platform dimension by name; returns 0 when the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Animates the decor view back from the dragged offset to X 0 in 200 ms.
     */
    private void rebackToLeft(float moveDistanceX) {
        ObjectAnimator.ofFloat(decorView, "X", moveDistanceX, 0).setDuration(200).start();
    }

    /**
     * Slides the decor view from its current offset to the right screen edge in 200 ms and then
     * finishes the activity. The listeners are added after start(), which still works because
     * updates arrive on later frames.
     */
    private void continueMove(float moveDistanceX) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(moveDistanceX, screenWidth);
        valueAnimator.setDuration(200);
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                decorView.setX(x);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });

    }

    /**
     * 从assets目录中复制文件夹内容,
     */
    public void copyFilesFassets(Context context, String oldPath, String newPath) {
        try {
            // AssetManager.list gives an empty array for a file, so a non-empty list means a
            // folder. An empty asset folder also gives an empty array and then falls to open(),
            // which throws; the error is only printed.
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    // Example: oldPath "cfg" holding "a.txt" and newPath "/x" copies to
                    // "/x/a.txt". Each level has its own try, so a child that fails does not stop
                    // its siblings.
                    copyFilesFassets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Request code sent by checkPermission and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST = 1001;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                LogUtil.i(TAG, "grantResults = " + grantResults.length);
                // Stops at the first denied permission: the return ends the method, so later
                // results are not checked. The toast is shown only when that permission is a
                // storage permission.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.i(TAG, "permissions =  " + permissions[i]);
                        String permissions_no = permissions[i];
                        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions_no) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions_no)) {
                            String message = "应用需要读写存储空间权限，才能正常使用文件管理";
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
                break;
        }
    }

    /**
     * 检查权限
     */
    public boolean checkPermission() {
        /**
         * 判断是否具有读取的权限
         */
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> result = findDeniedPermissions(permissions);
        int denyCounts = result.size();
        if (denyCounts > 0) {
            LogUtil.e("nimei","failed permission");
            ActivityCompat.requestPermissions(this, result.toArray(new String[result.size()]), PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * Below API 23 nothing is added, because permissions are granted at install time, so
     * checkPermission returns true. From 23 on, each permission is checked through the application
     * context and through this activity, and it is added to the list once for each check that
     * fails.
     */
    public List<String> findDeniedPermissions(String... permission) {
        List<String> denyPermissions = new ArrayList<>();
        for (String value : permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int checkPermission = PermissionChecker.checkSelfPermission(BaseApplication.getAppContext(), value);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
                checkPermission = checkSelfPermission(value);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
            }
        }
        return denyPermissions;
    }

    /**
     * 显示提示对话框，提醒用户开启相关权限
     */
    private void showMessageDialog(final String permissions_no) {
        String title = "";
        if (permissions_no.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            title = "请开启存储相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CALENDAR)) {
            title = "请开启日历相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CONTACTS)) {
            title = "请开启通讯录相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_SMS)) {
            title = "请开启短信相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CALL_LOG)) {
            title = "请开启电话相关权限";
        } else {
            title = "请开启相关权限";
        }
        final Dialog permissionDialog = new Dialog(BaseActivity.this, R.style.BottomDialog);
        View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_permission, null);
        TextView tvOpen = view.findViewById(R.id.tv_clear);
        TextView tvSubTitle = view.findViewById(R.id.sub_title);
        tvSubTitle.setText(title);
        tvOpen.setText(R.string.open);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
                permissionDialog.dismiss();
            }
        });
        ImageView ivClose = view.findViewById(R.id.tv_cancel);
        ivClose.setOnClickListener(v -> permissionDialog.dismiss());

        permissionDialog.setContentView(view);
        // Touching outside does not close the dialog; only the open button or the close icon
        // dismisses it.
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }


    /**
     * 用户是否设置过备份密码
     */
    public boolean isNoPasswordForBackup() {
        File pwd = new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
        if (!pwd.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public void downloadFile() {

        String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
        // The user id read here defaults to "", so the equals check below cannot meet a null.
        String useId = SharedPreferencesHelper.getSharedString("user_id", "");

        if (NetworkUtils.isNetworkConnected(this)) {

            if (!TextUtils.isEmpty(sessionId) && !useId.equals("")) { //登录状态
                // Only the first entry of a successful listing is used. Its path becomes
                // downloadUrl before downloadZIP runs, because downloadZIP reads that field.
                NetworkRequest.userFiles(99, 1, sessionId, useId, 0, 1, new Observer<BaseResponse<List<CloudFileInfo>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResponse<List<CloudFileInfo>> listBaseResponse) {

                        if (listBaseResponse.status.equals("200")) {
                            List<CloudFileInfo> cloudFileInfos = listBaseResponse.data;
                            if (cloudFileInfos != null && cloudFileInfos.size() > 0) {

                                downloadUrl = cloudFileInfos.get(0).getDockerPath();//下载地址

                                LogUtil.i(TAG, "downloadUrl1 = " + cloudFileInfos.get(0).getDockerPath() + ",size = " + cloudFileInfos.get(0).getDockerSize());

                                downloadZIP();
                            } else {
                                LogUtil.i(TAG, "云盘无数据，请备份后再恢复！ ");
                            }
                        } else if (listBaseResponse.status.equals("101")) {
                            // A status of "101" overwrites the stored user id with "0"; the
                            // session id is left unchanged.
                            SharedPreferencesHelper.setSharedString("user_id", "0");
                        }
                    }

                    // Network errors and status codes other than "200" and "101" are ignored
                    // silently.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                //未登录
                LogUtil.i(TAG, "未登录 ");
            }
        } else {
            LogUtil.i(TAG, "网络异常，请稍后重试 ");
        }

    }


    /**
     * 下载zip并解压到本地
     */
    private void downloadZIP() {
        // fileStoreDir plus "/" plus fileName must equal filePath, because the download writes to
        // the first pair while the scan and the unzip read the second. Change all three together.
        String fileStoreDir = DeviceUtils.getSuggestStoragePath(this) + "/Android/data/com.norlenia.ubackup/backup";
        String fileName = "backup.zip";//此处也可以使downloadUrl 截取而来
        String filePath = DeviceUtils.getSuggestStoragePath(this) + "/Android/data/com.norlenia.ubackup/backup/backup.zip";

        LogUtil.i(TAG, "filePath = " + filePath);

        FileCallBack<ResponseBody> callBack = new FileCallBack<ResponseBody>(fileStoreDir, fileName) {
            @Override
            public void onSuccess(ResponseBody body) {
                LogUtil.e(TAG, "onSuccess: ");
            }

            @Override
            public void progress(long progress, long total) {
                LogUtil.i(TAG, "progress ");

                // Runs on every progress report, not only at the end, so the media scanner is told
                // about the partial file many times.
                FileUtil.notifySystemToScan(BaseActivity.this, filePath);

                // Unzipping waits until the bytes received equal the total. Every earlier report
                // returns here.
                if (progress != total) {
                    return;
                }
                //延时后解压
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        //先把文件解压
                        fileLogic(filePath);

                    }
                }, 2000);
            }

            @Override
            public void onStart() {
                LogUtil.i(TAG, "onStart  ");
            }

            @Override
            public void onCompleted() {
                LogUtil.e(TAG, "onCompleted: ");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e(TAG, "onError: " + e.toString());
            }
        };
        DownloadManager downloadManager = new DownloadManager();
        downloadManager.download(callBack, downloadUrl);
    }

    private void fileLogic(String filePath) {
        // Extracts into a "data" folder beside the archive. An IOException from unzip is only
        // printed, so callers never learn of a failure.
        String destPath = DeviceUtils.getSuggestStoragePath(this) + "/Android/data/com.norlenia.ubackup/backup/data";

        try {
            Log.e(TAG, "filePath=" + filePath + "   ,destPath=" + destPath);
            ZipUtil.unzip(filePath, destPath);
            new File(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a network connection or a stored session and user id. The user id key
     * here has no default, and TextUtils.isEmpty also covers null.
     */
    public void measureSpace() {

        if (!NetworkUtils.isNetworkConnected(this)) {

            return;
        }

        String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
        String userId = SharedPreferencesHelper.getSharedString("user_id");
        if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(userId)) {
            NetworkRequest.measureSpace(sessionId, userId, new Observer<BaseResponse<MeasureSpaceInfo>>() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onNext(BaseResponse<MeasureSpaceInfo> stringBaseResponse) {
                    // Both sizes are saved only when the message is "success" and both values are
                    // non-empty, so a partial answer keeps the previous stored values.
                    if (stringBaseResponse.message != null && stringBaseResponse.message.equals("success") &&
                            !TextUtils.isEmpty(stringBaseResponse.data.getTotalSpace()) && !TextUtils.isEmpty(stringBaseResponse.data.getUsedSpace())) {
                        // The values are stored as the server's strings, without any parsing.
                        SharedPreferencesHelper.setSharedString("total_data", stringBaseResponse.data.getTotalSpace());
                        SharedPreferencesHelper.setSharedString("user_data", stringBaseResponse.data.getUsedSpace());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * 发送登录的用户信息给系统
     */
    public void sendUserInfoToSystem(String mInfo, String mUserName, String mNickName, String mHeadImgUrl ) {
        // Stores the avatar URL, then starts its download. The local path preference is written
        // only when a download was started, which means the URL was not empty.
        SharedPreferencesHelper.setSharedString("pocket_reader_headicon_url", mHeadImgUrl);
        String mHeadImgPath = "";
        // With an empty URL, downHeadImg returns false and the path stays "". This is the case
        // cleanUserInfoFromSystem relies on.
        if (downHeadImg(mHeadImgUrl, createHeaderIconPath(mUserName))) {
            mHeadImgPath = createHeaderIconPath(mUserName);
            SharedPreferencesHelper.setSharedString("pocket_reader_headicon", mHeadImgPath);
        }

        // The broadcast is sent only on a pocket device; on other devices only the preferences
        // change.
        if (AppUtils.isPocketDevice()) {
            SendBroadcastManager.sendUserInfoToSystem(this, mInfo, mUserName, mNickName, mHeadImgPath, mHeadImgUrl );
        }
    }
    /**
     * 清空发送给系统的用户信息
     */
    public void cleanUserInfoFromSystem() {
        // Empty strings make sendUserInfoToSystem skip the avatar download and broadcast empty
        // values. Clearing the session and user id then makes downloadFile and measureSpace treat
        // the user as logged out.
        sendUserInfoToSystem("", "", "","");

        SharedPreferencesHelper.setSharedString("sessionId", "");
        SharedPreferencesHelper.setSharedString("user_id", "");
        SharedPreferencesHelper.setSharedString("user_name", "");

        SharedPreferencesHelper.setSharedString("pocket_reader_headicon", "");
        SharedPreferencesHelper.setSharedString("pocket_reader_headicon_url", "");
        SharedPreferencesHelper.setSharedString("pocket_reader_nick_name", "");
        SharedPreferencesHelper.setSharedString("pocket_reader_user_name", "");

    }
    /**
     * 下载用户头像
     */
    public boolean downHeadImg(String headImg, String path) {
        if (TextUtils.isEmpty(headImg)){
            return false;
        }
        final String mHeadImg = headImg;
        final String mPath = path;
        // The download runs on its own thread, so true only means a download was started, not that
        // the file exists yet. A null bitmap writes nothing; a null path throws inside the try and
        // is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap =  getBitmapFromURL(mHeadImg);
                if (bitmap == null) {
                    return;
                }
                try (OutputStream os = new FileOutputStream(mPath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } catch (Exception e) {
                    Log.e(TAG, "networkTask = ", e);
                }
            }
        }).start();
        return true;
    }
    /**
     * 取得头像保存路径
     */
    public static String createHeaderIconPath(String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        String name = "header_icon_" + username + ".png";
        // Uses the primary external storage root, while the backup archive paths use
        // DeviceUtils.getSuggestStoragePath.
        String path = Environment.getExternalStorageDirectory() + "/Android/data/com.norlenia.ubackup/cache/";
        File saveFile = new File(path);
        if (!saveFile.exists()){
            saveFile.mkdirs();
        }
        String mPath = path + name;

        File file = new File(mPath);
        if (file.exists()) {
            file.delete();
        }
        return mPath;
    }
    /**
     * 根据文件地址下载头像
     */
    public Bitmap getBitmapFromURL(String src) {
        //补全https前缀
        String urlsrc = "";
        if(src.contains("https")) {
            urlsrc = src;
        }else {
            urlsrc = "https://"+src;
        }
        String urlsrc2 = "";
        // A fixed host-and-port substring is replaced with a host name. When it is absent, the
        // prefixed URL is used unchanged.
        if (urlsrc.contains("203.0.113.10:80")){
            urlsrc2 = urlsrc.replace("203.0.113.10:80", "cloud.example");
        }
        // The comparison is by reference. It works here because urlsrc2 still holds the same empty
        // literal when no replacement happened.
        if (urlsrc2 == ""){
            urlsrc2 = urlsrc;
        }
        try {
            //创建一个URL对象
            URL url = new URL(urlsrc2);
            //打开URL对应的资源输入流
            HttpsURLConnection uc = (HttpsURLConnection)url.openConnection();
            try {
                uc.setDoInput(true);                                                               //设置是否要从 URL 连接读取数据,默认为true
                uc.connect();                                                                      //使用指定的超时值建立到此 URLConnection引用的资源的通信链接
                try (InputStream is = uc.getInputStream()) {
                    //从InputStream流中解析出图片
                    return BitmapFactory.decodeStream(is);
                }
            } finally {
                uc.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }
    /**
     * 设置文字并把光标移到末尾
     */
    public static void setValueAndSelection(EditText editText, String value) {
        // A null value becomes "", so the cursor is placed at position 0.
        if (value == null){
            value = "";
        }
        //先设置文字内容
        editText.setText(value);
        //再设置光标位置
        editText.setSelection(value.length());
    }
}
