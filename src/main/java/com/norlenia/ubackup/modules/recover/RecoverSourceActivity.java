/*
 * Lets the user pick a restore source, download the cloud backup archive and then move on to
 * password login or data selection. Only a preselected cloud entry is listed, so confirming
 * normally leads from downloadFile, which looks up the user's cloud files, through downloadZIP,
 * which saves backup.zip under the suggested storage path with a progress dialog, to fileLogic,
 * which unzips it and picks the next screen using isNoPassword. The cloud lookup hands its
 * download address to downloadZIP through the downloadUrl field. The progress dialog is built once
 * in initView and reused by every download callback. On start the activity asks for the contacts
 * write permission and closes itself if the user refuses.
 */
package com.norlenia.ubackup.modules.recover;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.encryptionlibs.AESUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.RecoverDataSelectActivity;
import com.norlenia.ubackup.activity.adapter.FilePathStorageChoiceAdapter;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.download.DownloadManager;
import com.norlenia.ubackup.download.FileCallBack;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.asepwdset.LoginActivity;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.ZipUtil;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * 恢复来源列表
 */
public class RecoverSourceActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "RecoverSourceActivity";
    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CODE = 0;

    private RelativeLayout rl_back; //返回
    private TextView titleTxt; //标题
    private TextView btn_confirm; //确定按钮

    private RecyclerView filePathRecycleView; // 恢复来源列表
    /**
     * Entries shown in the source list; initData fills it with the single cloud entry.
     */
    private List<FilePathInfo> filePathInfoList = new ArrayList<FilePathInfo>(); //恢复来源信息列表
    private FilePathStorageChoiceAdapter filePathChoiceAdapter; //适配器

    /**
     * Selected sources; only the first element's filePathType decides which branch onClick takes.
     */
    private List<FilePathInfo> choiceList = new ArrayList<FilePathInfo>(); //被选中的恢复来源

    /**
     * Created once in initView; the download callbacks configure, show and dismiss this same
     * instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Empty until a "200" cloud response with at least one file sets it, just before downloadZIP
     * reads it.
     */
    private String downloadUrl = "";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receive);
        // initView must run before initData, because initData adds entries to the adapter that
        // initView creates.
        initView();
        initData();
        //动态申请写入联系人权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_CONTACTS},REQUEST_PERMISSION_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSION_CODE){
            // An empty result array, as when the request is interrupted, is only logged and the
            // activity stays open.
            if(grantResults.length==0){
                Log.e("nimei","获取权限");
            }else{
                // Only one permission is requested, so checking the first result is enough; a
                // denial closes the screen.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),"您阻止了应用写入联系人权限，无法使用恢复功能",Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        progressDialog = new ProgressDialog(this);
        rl_back = findViewById(R.id.rl_back);
        rl_back.setVisibility(View.VISIBLE);
        rl_back.setOnClickListener(RecoverSourceActivity.this);
        titleTxt = findViewById(R.id.titleTxt);
        titleTxt.setText("选择恢复来源");
        btn_confirm = findViewById((R.id.btn_confirm));

        filePathRecycleView = findViewById(R.id.filePathRecycleView);
        filePathRecycleView.setLayoutManager(new LinearLayoutManager(RecoverSourceActivity.this));
        filePathChoiceAdapter = new FilePathStorageChoiceAdapter(RecoverSourceActivity.this);
        filePathRecycleView.setAdapter(filePathChoiceAdapter);
        filePathChoiceAdapter.setOnItemClickListener(new RecyclerOnItemClickListener() {

            int currentNum = -1;
            public void onItemClick(RecyclerView.ViewHolder viewHolder, Object o, int position) {
                // The confirm button is enabled only while choiceList has entries; this listener
                // reads the list but does not change it.
                if (choiceList.size() == 0) {
                    btn_confirm.setOnClickListener(null);
                    btn_confirm.setEnabled(false);
                } else {
                    btn_confirm.setOnClickListener(RecoverSourceActivity.this);
                    btn_confirm.setEnabled(true);
                }
            }
        });
        // Confirm starts out active because initData preselects the cloud entry.
        btn_confirm.setOnClickListener(this);
    }
    private void initData() {
        //检测本地是否有SD卡存储或U盘
        DeviceUtils.isSdcardExists(this);
        DeviceUtils.isudiskExists(this);

        FilePathInfo filePathInfo = new FilePathInfo();
        filePathInfo = new FilePathInfo();
        filePathInfo.filePathName = "云盘";
        filePathInfo.filePath = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext());
        // Type 3 is the value onClick treats as the cloud source.
        filePathInfo.filePathType = 3;
        filePathInfo.isCheck = true;
        filePathInfoList.add(filePathInfo);
        // Marked checked and added to choiceList right away, so confirming works without tapping
        // the list.
        choiceList.add(filePathInfo);


        filePathChoiceAdapter.addAll(filePathInfoList);
    }
    @Override
    public void onClick(View v) {

        int tag = v.getId();
        switch (tag) {
            case R.id.rl_back://点击返回
                finish();
                break;
            case R.id.btn_confirm:
                if (choiceList != null && choiceList.size() > 0) {
                    // Cloud source: download first; the screen stays open until fileLogic runs or
                    // the user leaves.
                    if (choiceList.get(0).filePathType == 3) {
                        //从云端下载数据
                        downloadFile();

                    } else {
                        //本地
                        boolean flag = false;
                        //先判断有无密码
                        flag = isNoPassword();
                        // A true result means a password login comes first; otherwise go straight
                        // to data selection. Either way this screen then closes.
                        if (flag) {
                            startActivity(new Intent(this, LoginActivity.class));
                        } else {
                            Intent intent = new Intent(this, RecoverDataSelectActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }

                }
                break;
        }
    }

    /**
     * 从网络下载数据
     */
    @Override
    public void downloadFile() {

        // Both values come from shared preferences; if either is empty the user is sent to cloud
        // login instead of querying files.
        String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
        String useId = SharedPreferencesHelper.getSharedString("user_id", "");
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(RecoverSourceActivity.this);
        if (isNetworkConnected) {
            if (TextUtils.isEmpty(sessionId) || useId.equals("")) {
                Intent intent = new Intent(this, LoginCloudActivity.class);
                startActivity(intent);
            } else {
                    // The reply comes back through this Observer; onSubscribe and onComplete do
                    // nothing, so the request is not tracked or disposed here.
                    NetworkRequest.userFiles(99, 1, sessionId, useId, 0, 1, new Observer<BaseResponse<List<CloudFileInfo>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse<List<CloudFileInfo>> listBaseResponse) {
                            // "200" means success. "101" resets user_id to "0" and opens cloud
                            // login. Other statuses only end the request; errors passed to
                            // onError show a message.
                            if (listBaseResponse.status.equals("200")) {
                                List<CloudFileInfo> cloudFileInfos = listBaseResponse.data;
                                if (cloudFileInfos != null && cloudFileInfos.size() > 0) {
                                    // Only the first returned file is used; its size is only
                                    // logged.
                                    downloadUrl = cloudFileInfos.get(0).getDockerPath();
                                    LogUtil.i(TAG, "downloadUrl1 = " + cloudFileInfos.get(0).getDockerPath() + ",size = " + cloudFileInfos.get(0).getDockerSize());
                                    downloadZIP();
                                } else {
                                    Toast.makeText(RecoverSourceActivity.this, "云盘无数据，请备份后再恢复！", Toast.LENGTH_SHORT).show();
                                }
                            } else if (listBaseResponse.status.equals("101")) {
                                SharedPreferencesHelper.setSharedString("user_id", "0");
                                Intent intent = new Intent(RecoverSourceActivity.this, LoginCloudActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(RecoverSourceActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            }

        } else {
            Toast.makeText(RecoverSourceActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 云存储下载文件
     */
    private void downloadZIP() {
        // fileStoreDir plus fileName must name the same file as filePath: the callback writes to
        // the first pair, while the scan and the unzip read filePath.
        String fileStoreDir = DeviceUtils.getSuggestStoragePath(RecoverSourceActivity.this) + "/Android/data/com.norlenia.ubackup/backup";
        String fileName = "backup.zip";
        final String filePath = DeviceUtils.getSuggestStoragePath(RecoverSourceActivity.this) + "/Android/data/com.norlenia.ubackup/backup/backup.zip";
        LogUtil.i(TAG,"filePath = " + filePath);

        FileCallBack<ResponseBody> callBack = new FileCallBack<ResponseBody>(fileStoreDir, fileName) {
            // Set by the dialog's Cancel button and read by the delayed task, so a cancel before
            // that task runs stops the unzip and the screen switch.
            private boolean canceled;

            @Override
            public  void onSuccess(ResponseBody body) {
                LogUtil.e(TAG, "onSuccess: ");

            }

            @Override
            public void progress(long progress, long total) {
                //更新下载进度
                int a = (int) (100*progress/total + 0.5);
                progressDialog.setProgress(a);
                // Reaching the full length is what starts the post-download steps; onSuccess does
                // nothing beyond logging.
                if (progress == total) {
                    //通知系统扫描
                    FileUtil.notifySystemToScan(RecoverSourceActivity.this, filePath);

                    // A no-argument Handler posts to the calling thread's Looper, so progress must
                    // be called on a thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    // Waits 2000 ms before dismissing the dialog and unzipping.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Unzips into the data folder and then leaves this screen for password
                            // login or data selection, unless Cancel was pressed.
                            if (!canceled) {
                                fileLogic(filePath);
                            }

                        }
                    }, 2000);
                }
            }

            @Override public void onStart() {

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable by back or outside taps, so the Cancel button is the only way to
                // close the dialog early.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("数据正在下载");
                // Cancel dismisses the dialog and stops the unzip and the screen switch. The
                // download call itself is not stopped here.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                canceled = true;
                                progressDialog.dismiss();

                            }
                        });
                // Shown when the download starts; onCompleted, onError, the Cancel button and the
                // delayed task each dismiss it, each null-checked except the Cancel button.
                progressDialog.show();


            }

            @Override public void onCompleted() {

                LogUtil.e(TAG, "onCompleted: ");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            // On failure the dialog is closed and the user is told to retry; downloadUrl keeps its
            // value.
            @Override public void onError(Throwable e) {
                LogUtil.e(TAG, "onError: " + e.toString());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(RecoverSourceActivity.this, "下载失败，请重试", Toast.LENGTH_LONG).show();
            }
        };

        // A new DownloadManager is made per download; it gets the callback and the address set by
        // the cloud lookup.
        DownloadManager manager = new DownloadManager();
        manager.download(callBack, downloadUrl);

    }

    private void fileLogic(String filePath) {

        // Extracts into a data folder beside backup.zip under the same backup directory.
        String outPutPath = DeviceUtils.getSuggestStoragePath(RecoverSourceActivity.this) + "/Android/data/com.norlenia.ubackup/backup/data";
        try {
            // An IOException from unzip or the screen switch is printed and shown to the user. The
            // activity then stays open with the dialog already dismissed.
            ZipUtil.unzip(filePath, outPutPath);
            File file = new File(filePath);
            boolean flag = false;
            //先判断有无密码
            flag = isNoPassword();
            // Both branches close this screen after opening the next one, so a restore never
            // returns here.
            if (flag) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                Intent intent = new Intent(this, RecoverDataSelectActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(RecoverSourceActivity.this, "数据解压失败，请重试", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * 判断有没有密码,有的话调到密码登录页面
     */
    private boolean isNoPassword() {
        // Starts as true, so a missing password file also returns true and leads to LoginActivity.
        boolean flag = true;
        File pwdFile = new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
        Log.d(TAG, "isNoPassword: " + FileUtil.getContent(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        // Returns false only when the file exists and its stored text equals, ignoring case, the
        // AES encryption of "000000" under PWD_AES_KEY.
        if (pwdFile.exists() && FileUtil.getContent(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).equalsIgnoreCase(AESUtils.encrypt("000000", BackupConst.PWD_AES_KEY))) {
            flag = false;
        } else if (pwdFile.exists()) {
            flag = true;
        }
        return flag;
    }
}
