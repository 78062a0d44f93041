/*
 * Shows the details of one backup task passed in the starting intent: its name, time, path, the
 * names of its apps and their summed size. onCreate reads the task, or sends the user to
 * MainActivity if it is missing, then starts a worker thread that builds the text off the UI
 * thread. The worker posts to mHandler, which applies the result on the main thread. For more than
 * 15 entries it first posts MSG_GETTING_DETAIL to show a progress dialog, and the later
 * MSG_UPDATE_TEXT closes it. onDestroy closes the dialog and drops any messages still pending.
 */
package com.norlenia.ubackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.widget.dialog.ZeusisProgressDialog;
import com.norlenia.utillib.LogUtil;

import java.math.BigDecimal;
import java.util.List;

@Deprecated
public class RecoverInfoActivity extends BaseActivity {
    public static final String TAG = "ZsBackup.RecoverInfo";
    /**
     * Message codes the worker thread posts to mHandler: one shows the progress dialog, the other
     * fills the views and closes the dialog.
     */
    private static final int MSG_GETTING_DETAIL = 21;
    private static final int MSG_UPDATE_TEXT = 22;
    /**
     * Bundle keys shared by the worker thread, which writes them, and the handler, which reads
     * them.
     */
    private static final String KEY_TOTAL_SIZE = "totalSize";
    private static final String KEY_CONTENT = "content";
    private BackupTask mBackupTask;
    ZeusisProgressDialog zeusisProgressDialog;
    TextView contentTV;
    TextView totalSizeTv;

    /**
     * Built while the activity is constructed on the main thread, so it runs on the main looper,
     * and the worker's messages can touch views here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETTING_DETAIL:
                    // Skips the dialog once the activity is destroyed, because a dialog cannot be
                    // shown on a destroyed activity's window.
                    if (isDestroyed()) {
                        break;
                    }
                    // The dialog is built lazily and set to null after it is cancelled, so a later
                    // show builds a new one.
                    if (zeusisProgressDialog == null) {
                        ZeusisProgressDialog.Builder builder = new ZeusisProgressDialog.Builder();
                        zeusisProgressDialog = (ZeusisProgressDialog) builder.build(RecoverInfoActivity.this);
                        zeusisProgressDialog.noActionButton();
                        zeusisProgressDialog.setProgressText(getString(R.string.getting_recover_info));
                        zeusisProgressDialog.canceledOnTouchOutside(false);
                    }

                    zeusisProgressDialog.show();

                    break;
                case MSG_UPDATE_TEXT:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String content = bundle.getString(KEY_CONTENT);
                        contentTV.setText(content);

                        // getDouble returns 0.0 when the key is absent.
                        Double totalSize = bundle.getDouble(KEY_TOTAL_SIZE);
                        // BigDecimal.valueOf(double) uses the double's decimal string, and ROUND_UP
                        // rounds away from zero. So 1.231 shows as "1.24", 0 shows as "0.00", and 0.1
                        // shows as "0.10".
                        BigDecimal bg = BigDecimal.valueOf(totalSize);
                        String showSizeStr = bg.setScale(2, BigDecimal.ROUND_UP).toString();
                        totalSizeTv.setText(showSizeStr + getString(R.string.mega_byte_unit));

                    }
                    // The dialog exists only if MSG_GETTING_DETAIL was handled first, so for short
                    // lists this block does nothing.
                    if (zeusisProgressDialog != null && zeusisProgressDialog.isShowing()) {
                        zeusisProgressDialog.cancel();
                        zeusisProgressDialog = null;
                    }
                     break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_info);

        // Null when the extra is missing or is not a BackupTask.
        mBackupTask = (BackupTask)getIntent().getSerializableExtra("EXTRA_BACKUP_TASK");
        if (mBackupTask == null) {
            goToHome();
            LogUtil.e(TAG, "mBackupTask invalid --> goToHome");
            // Returns before the views are looked up and before the worker starts, so no update
            // message can reach the unset TextViews.
            return;
        }

        TextView nameTV = (TextView)findViewById(R.id.recover_info_name);
        nameTV.setText(mBackupTask.name);
        contentTV = (TextView)findViewById(R.id.content);
        totalSizeTv = (TextView) findViewById(R.id.recover_total_size);

        // Started only after contentTV and totalSizeTv are assigned, because the handler writes to
        // them.
        startCountThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (zeusisProgressDialog != null && zeusisProgressDialog.isShowing()) {
            zeusisProgressDialog.cancel();
            zeusisProgressDialog = null;
        }

        if (mHandler != null) {
            // A null token removes every pending message, so a late MSG_UPDATE_TEXT from the
            // worker is dropped; the thread itself keeps running to the end.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void goToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task and brings it
        // to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startCountThread() {
        Thread countThread = new Thread(new Runnable() {

            @Override
            public void run() {
                StringBuilder content = new StringBuilder();
                content.append(mBackupTask.time).append("\n");
                content.append(getString(R.string.recover_path, mBackupTask.backupPath)).append("\n");
                content.append(getString(R.string.recover_info_title)).append("\n");
                // Parsing the task config runs on this worker thread; a null or empty result skips
                // the detail lookup and leaves the size at 0.
                List<ApplicationBean> beans = ConfigManager.parse(mBackupTask);
                double totalSize = 0.00;
                if (beans != null && !beans.isEmpty()) {
                    // For example, 16 entries bring up the dialog before the detail lookup, while
                    // 15 or fewer update the views with no dialog shown.
                    if (beans.size() > 15) { // 太大了，直接显示提示框
                        mHandler.sendEmptyMessage(MSG_GETTING_DETAIL);
                    }
                    // The returned list replaces the parsed one and is checked again below, since
                    // it may also be null or empty.
                    beans = DataManager.getInstance().packageTaskDetailInfo(beans);
                }

                if (beans != null && !beans.isEmpty()) {
                    for (ApplicationBean bean : beans) {
                        // Null entries are skipped, and the sizes are summed as doubles that the
                        // handler shows in megabytes.
                        if (bean != null) {
                            totalSize += bean.getSize();
                            content.append(bean.getName()).append("\n");
                        }
                    }
                }

                Message msg = new Message();
                msg.what = MSG_UPDATE_TEXT;
                Bundle bundle = new Bundle();
                bundle.putDouble(KEY_TOTAL_SIZE, totalSize);
                bundle.putString(KEY_CONTENT, content.toString());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }, TAG);

        countThread.start();
    }

}
