/*
 * Takes content that another app shares into this activity, turns each item into a local file
 * path, and sends those files to a chosen destination. initData fills shareFilePath from the
 * intent, and listDestinations fills filePathInfoList and the adapter. On confirm, onClick either
 * copies the files to local storage on a DeliveryFileThread, which reports back through mHandler,
 * or uploads them through NetworkRequest. A view intent shows a single image preview instead and
 * finishes. progressDialog is created in onClick and dismissed by mHandler or by the upload
 * callbacks, so both paths depend on onClick having run first.
 */
package com.norlenia.ubackup.modules.sharereceive;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.adapter.FilePathChoiceAdapter;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.DeliveryFileThread;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分享
 */

public class ShareReceiveActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ShareReceiveActivity";

    /**
     * 存放需要分享的文件
     */
    private List<String> shareFilePath = new ArrayList<String>();
    /**
     * Shows the destinations from filePathInfoList through filePathChoiceAdapter.
     */
    private RecyclerView filePathRecycleView;

    private FilePathChoiceAdapter filePathChoiceAdapter;

    /**
     * Destinations offered to the user; onClick refuses to start unless every entry here has
     * isCheck set.
     */
    private List<FilePathInfo> filePathInfoList = new ArrayList<>();
    /**
     * Grows by one entry on each item tap, and only its size decides whether the confirm button is
     * enabled; nothing in this class removes entries.
     */
    private List<FilePathInfo> choiceList = new ArrayList<>();

    private TextView btn_confirm;

    private RelativeLayout rlBack;

    /**
     * Built in onClick just before copying or uploading starts; mHandler and the upload observers
     * dismiss this instance.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the results posted by DeliveryFileThread: what 0 means the copy succeeded and what
     * 1 means it failed, and both close the dialog and the activity.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    progressDialog.dismiss();
                    Toast.makeText(ShareReceiveActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

                case 1: {
                    progressDialog.dismiss();
                    Toast.makeText(ShareReceiveActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

                // Any other message code is ignored and leaves the dialog showing.
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView; for a view intent it calls finish, but onCreate still goes
        // on to build the views and the destination list.
        previewViewedPicture();

        setContentView(R.layout.activity_share_receive);
        initView();
        initData();
    }

    private void initView() {
        // Pushes the top bar's content down by the height from getStatusBarHeight.
        findViewById(R.id.rl_top).setPadding(0, getStatusBarHeight(),0,0);

        filePathRecycleView = findViewById(R.id.filePathRecycleView);
        filePathRecycleView.setLayoutManager(new LinearLayoutManager(this));
        filePathChoiceAdapter = new FilePathChoiceAdapter(this);
        filePathRecycleView.setAdapter(filePathChoiceAdapter);

        // The item is added before the size check, so the list then holds at least one entry and
        // the else branch enables the button.
        filePathChoiceAdapter.setOnItemClickListener(new RecyclerOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, Object data, int position) {
                FilePathInfo filePathInfo = (FilePathInfo) data;
                choiceList.add(filePathInfo);
                if (choiceList.size() == 0) {
                    btn_confirm.setOnClickListener(null);
                    btn_confirm.setEnabled(false);
                } else {
                    btn_confirm.setOnClickListener(ShareReceiveActivity.this);
                    btn_confirm.setEnabled(true);
                }
            }
        });

        // Assigned after the item listener is set; that is enough because the listener reads
        // btn_confirm only when a tap arrives, after initView has returned.
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
    }

    /**
     * Shared text that has both a subject and a body is saved as a note file through
     * FileUtil.saveNoteToPath; any other single share is resolved from its EXTRA_STREAM URI. An
     * exception in the single-share branch is only logged, so shareFilePath can stay empty. Paths
     * that cannot be resolved are added as null, and uploadFile skips those.
     */
    private void initData() {

        Intent i = getIntent();
        String action = i.getAction();
        String type = i.getType();
        // An intent with no MIME type collects no files.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            try {

                if (type.equals("text/plain")) {
                    String subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
                    String content = i.getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty((content))) {
                        String filePath = FileUtil.saveNoteToPath(content, subject);
                        shareFilePath.add(filePath);
                    } else {
                        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
                        String filePath = getRealPathFromURI(uri);
                        shareFilePath.add(filePath);
                    }
                } else {//处理文件流
                    Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
                    String filePath = getRealPathFromURI(uri);
                    shareFilePath.add(filePath);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception = " + e);
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Each stream URI in a multiple share is resolved separately, in the order the sender
            // listed them.
            ArrayList<Uri> uriList = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for(Uri uri : uriList) {
                String filePath = getRealPathFromURI(uri);
                shareFilePath.add(filePath);
            }
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {

        }
        // Called for every action, including one that collected nothing.
        listDestinations();
    }

    /**
     * 判断是否为图片类型
     */
    private void previewViewedPicture() {
        Intent i = getIntent();
        String action = i.getAction();
        String type = i.getType();
        // The intent's data string is used as the picture location for a one-item preview with a
        // number indicator.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            String url = i.getDataString();
            GalleryViewInfo galleryViewInfo = new GalleryViewInfo(url);
            GPreviewBuilder.from(this)
                    .setSingleData(galleryViewInfo)
                    .setCurrentIndex(0)
                    .setType(GPreviewBuilder.IndicatorType.Number)
                    .start();//启动
            finish();
        }
    }

    /**
     * Offers a single cloud-drive destination: filePathType 3 sends it to the upload branch in
     * onClick, and isCheck true lets the confirm check pass without a tap.
     */
    private void listDestinations() {
        DeviceUtils.isSdcardExists(this);
        DeviceUtils.isudiskExists(this);
        FilePathInfo filePathInfo = new FilePathInfo();
        filePathInfo = new FilePathInfo();
        filePathInfo.filePathName = "云盘";
        filePathInfo.filePath = "";
        filePathInfo.filePathType = 3;
        filePathInfo.isCheck = true;
        filePathInfoList.add(filePathInfo);
        filePathChoiceAdapter.addAll(filePathInfoList);
    }

    /**
     * Asks the content resolver for the DATA column of the URI. A query exception gives null. When
     * no cursor comes back, the URI's own path component is used. Otherwise the first row's value
     * is used, and the cursor is closed before returning. A missing column or an empty result
     * gives null. Every non-null path is passed through outsideAppData.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(contentUri, proj, null, null, null);//Returns null if the ContentProvider returns null
        } catch (Exception e) {
            Log.e(TAG, "Exception=" + e);
            return null;
        }
        if (cursor == null) {
            return outsideAppData(contentUri.getPath());
        } else {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Returns inside the first pass, so at most one row is read.
            while (columnIndex != -1 && cursor.moveToNext()) {
                String path = cursor.getString(columnIndex);
                LogUtil.i(TAG, "str  = " + path);
                cursor.close();
                return outsideAppData(path);
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Compares canonical forms, so ".." segments and symlinks cannot hide a path inside the app's
     * data directory. For example, with dataDir "/d/app", "/d/app/files/a.txt" starts with
     * "/d/app/" and gives null, while "/d/app2/a.txt" does not match because of the appended
     * separator and is returned. The caller gets the original path, not the canonical one. An
     * IOException while resolving either path gives null.
     */
    private String outsideAppData(String path) {
        if (path == null) {
            return null;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.equals(dataDir) || target.startsWith(dataDir + File.separator)) {
                return null;
            }
            return path;
        } catch (IOException e) {
            Log.e(TAG, "Exception=" + e);
            return null;
        }
    }

    /**
     * Works like getRealPathFromURI but uses managedQuery, which leaves the cursor's lifetime to
     * the activity, so no close is needed here; getColumnIndexOrThrow throws when the provider has
     * no DATA column.
     */
    private String getRealPathFromURIForView(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = managedQuery(contentUri, proj, null, null, null);


        if (cursor == null) {

            return outsideAppData(contentUri.getPath());

        } else {

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            cursor.moveToFirst();

            return outsideAppData(cursor.getString(column_index));

        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back: {
                finish();
            }
            break;
            // Every destination must be checked before any work starts; otherwise a prompt is
            // shown and no dialog is created.
            case R.id.btn_confirm: {
                for (FilePathInfo filePathInfo : filePathInfoList) {
                    if (!filePathInfo.isCheck) {
                        Toast.makeText(ShareReceiveActivity.this, "请选择分享位置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在分享中...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                //经过上面的循环都有勾选，则开始分享了
                List<String> selectList = new ArrayList<>();
                // Type 0 uses filePath as given, type 1 appends it to the suggested storage root,
                // and type 2 appends it to the USB storage root. Each local destination starts a
                // thread with all shared files and every destination gathered so far. For the list
                // built by listDestinations, the first entry is type 3, so uploadFile runs and the
                // loop stops.
                for (FilePathInfo filePathInfo : filePathInfoList) {
                    String desPath = null;
                    Log.e("nimei","filePathInfo.filePathType="+filePathInfo.filePathType+",filePathInfo.isCheck="+filePathInfo.isCheck);
                    if(filePathInfo.filePathType!=3&&filePathInfo.isCheck) {
                        switch (filePathInfo.filePathType) {
                            case 0: {
                                desPath = filePathInfo.filePath;
                                break;
                            }

                            case 1: {
                                desPath = DeviceUtils.getSuggestStoragePath(this) + filePathInfo.filePath;
                                break;
                            }

                            case 2: {
                                desPath = DeviceUtils.getUsbStoragePath(this) + filePathInfo.filePath;
                                break;
                            }

                            default:
                                break;
                        }
                        selectList.add(desPath);
                        DeliveryFileThread deliveryFileThread = new DeliveryFileThread(shareFilePath, selectList, mHandler);
                        deliveryFileThread.start();
                    }else if(filePathInfo.filePathType==3&&filePathInfo.isCheck){
                        uploadFile();
                        break;
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Without a network connection, or without a stored sessionId, the dialog is closed but the
     * activity stays open. The second case also opens the cloud login screen, and shareFilePath is
     * kept in memory.
     */
    private void uploadFile() {
        if (NetworkUtils.isNetworkConnected(this)) {
            String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            if (TextUtils.isEmpty(sessionId)) {
                progressDialog.dismiss();
                startActivity(new Intent(this, LoginCloudActivity.class));
            } else {
                Log.e("nimei", "shareFilePath=" + shareFilePath);
                boolean started = false;
                for (String filePath : shareFilePath) {
                    if (filePath == null) {
                        continue;
                    }
                    started = true;
                    File file = new File(filePath);
                    Log.e("nimei", "filePath+" + filePath + ",file.length()=" + file.length());
                    // One request is made per file. The first callback to arrive, whether success
                    // or error, dismisses the dialog and closes the activity. Each file's result is
                    // shown; a reply whose status is not "200" is a failure.
                    NetworkRequest.uploadFile(getBaseContext(), filePath, sessionId, file.length(), 1, 0, new Observer<BaseResponse<String>>() {
                        // Belongs to one observer only, so it stops that upload from reporting
                        // twice, for example onNext followed by onComplete; it is not shared
                        // between files.
                        private boolean reported;

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse<String> stringBaseResponse) {
                            if (reported) {
                                return;
                            }
                            reported = true;
                            progressDialog.dismiss();
                            // The reply counts as a success only when its status is exactly the
                            // string "200".
                            Toast.makeText(ShareReceiveActivity.this, "200".equals(stringBaseResponse.status) ? "分享成功！" : "分享失败！", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (reported) {
                                return;
                            }
                            reported = true;
                            progressDialog.dismiss();
                            Toast.makeText(ShareReceiveActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onComplete() {
                            if (reported) {
                                return;
                            }
                            reported = true;
                            progressDialog.dismiss();
                            Toast.makeText(ShareReceiveActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                // Reached when shareFilePath is empty or holds only nulls, so no request was sent
                // and failure is shown at once.
                if (!started) {
                    progressDialog.dismiss();
                    Toast.makeText(ShareReceiveActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else {
            progressDialog.dismiss();
            Toast.makeText(ShareReceiveActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }
}
