/*
 * Drives the account home screen: it picks one of two layouts by device type, then routes taps on
 * six rows to other activities. onResume re-reads the session and profile from shared preferences.
 * When a session exists it fills in the name and avatar and starts an asynchronous storage query,
 * whose result sets the usage text and progress bar. The query's Disposable is kept when the
 * request subscribes and is disposed in onPause, so a reply that arrives after the screen leaves
 * is dropped. Of the DeliveryContract.IView methods, only the double-press back exit has behavior.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.MeasureSpaceInfo;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.asepwdset.LoginActivity;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.modules.logincloud.UserInfoActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.modules.set.ExplainActivity;
import com.norlenia.ubackup.modules.set.SetActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.TransferManagerActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

/**
 * Only onBackPressed does real work for DeliveryContract.IView; the file-list methods are no-ops
 * or return false or null.
 */
public class MineFragment extends Fragment implements View.OnClickListener, DeliveryContract.IView {
    private static final String TAG = "MineFragment";
    private View root;
    private View ivStatusbar;
    private ImageView ivBackup;
    private ImageView ivRecovery;
    private ImageView ivTransmission;
    private ImageView ivExplain;
    private ImageView ivSetting;
    private ImageView ivlayoutLoginLine;
    private RelativeLayout layoutBackup;
    private RelativeLayout layoutRecovery;
    private RelativeLayout layoutTransmission;
    private RelativeLayout layoutLogin;
    private RelativeLayout layoutExplain;
    private RelativeLayout layoutSetting;
    private TextView tvLogin;
    private ImageView tvHead;
    /**
     * Refreshed in every onResume; onClick routes on this cached value, not on a fresh preferences
     * read.
     */
    private String sessionId;
    private TextView storageSpaceText;
    private ProgressBar storageSpaceSeekBar;
    /**
     * total and use hold the formatted strings from the last successful storage reply; they start
     * as "1" and "0" before any reply.
     */
    private String total = "1";
    private String use = "0";
    /**
     * Set in onSubscribe and cleared in onPause; it is non-null only while a storage request may
     * still deliver.
     */
    private Disposable measureDisposable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must define every ID that initView looks up, or the casts and
        // setOnClickListener calls fail.
        if (AppUtils.isPocketDevice()) {
            root = LayoutInflater.from((getActivity())).inflate(R.layout.fragment_mine2, container, false);
        }else {
            root = LayoutInflater.from((getActivity())).inflate(R.layout.fragment_mine, container, false);
        }
        initView();
        return root;
    }

    private void initView() {
        tvLogin = (TextView) root.findViewById(R.id.tv_login);
        ivStatusbar = root.findViewById(R.id.statusbar_view);
        tvHead = (ImageView) root.findViewById(R.id.iv_head);
        ivBackup = (ImageView) root.findViewById(R.id.iv_backup);
        ivRecovery = (ImageView) root.findViewById(R.id.iv_recovery);
        ivTransmission = (ImageView) root.findViewById(R.id.iv_transmission);
        ivExplain = (ImageView) root.findViewById(R.id.iv_explain);
        ivSetting = (ImageView) root.findViewById(R.id.iv_setting);
        ivlayoutLoginLine = (ImageView) root.findViewById(R.id.layoutLoginLine);
        storageSpaceSeekBar = (ProgressBar) root.findViewById(R.id.storageSpaceSeekBar);
        storageSpaceText = (TextView) root.findViewById(R.id.storageSpaceTv);
        // No format arguments are passed, so the string resource is shown as is until
        // setProgressData replaces it.
        String text = String.format(getResources().getString(R.string.storage_space2));
        storageSpaceText.setText(text);
        layoutBackup = (RelativeLayout) root.findViewById(R.id.layout_backup);
        layoutLogin = (RelativeLayout) root.findViewById(R.id.layout_login);
        layoutRecovery = (RelativeLayout) root.findViewById(R.id.layout_recovery);
        layoutTransmission = (RelativeLayout) root.findViewById(R.id.layout_transmission);
        layoutSetting = (RelativeLayout) root.findViewById(R.id.layout_setting);
        layoutExplain = (RelativeLayout) root.findViewById(R.id.layout_explain);

        // Only the six row layouts get the click listener; the icons inside them are looked up but
        // not wired.
        layoutBackup.setOnClickListener(this);
        layoutLogin.setOnClickListener(this);
        layoutRecovery.setOnClickListener(this);
        layoutTransmission.setOnClickListener(this);
        layoutSetting.setOnClickListener(this);
        layoutExplain.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs again each time the fragment resumes, so a login or logout done in another
        // activity shows up on return.
        sessionId = SharedPreferencesHelper.getSharedString("sessionId", "");
        if (!TextUtils.isEmpty(sessionId)) {
            String nickName = SharedPreferencesHelper.getSharedString("pocket_reader_nick_name");
            String headIcon = SharedPreferencesHelper.getSharedString("pocket_reader_headicon");

            // Display name precedence: the nickname when set, and then the avatar only if an icon
            // path exists; otherwise user_name with the current avatar left in place.
            if (!TextUtils.isEmpty(nickName)) {
                tvLogin.setText(nickName);
                if (!TextUtils.isEmpty(headIcon)) {
                    tvHead.setBackground(getUserHeaderIcon(headIcon));
                }
            } else {
                tvLogin.setText(SharedPreferencesHelper.getSharedString("user_name",""));
            }
            // Storage is measured only in the logged-in branch; logged-out users keep the
            // placeholder text.
            measureSpace();
        }else{
            tvLogin.setText("点击登录");
            // The default avatar follows the same device check as the layout choice in
            // onCreateView.
            if (AppUtils.isPocketDevice()){
                tvHead.setBackground(this.getActivity().getResources().getDrawable(R.drawable.user_avatar_default2));
            }else {
                tvHead.setBackground(this.getActivity().getResources().getDrawable(R.drawable.user_avatar_default));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing stops any reply from reaching onNext once the view is paused; nulling the
        // field keeps a later pause from disposing it twice.
        if (measureDisposable != null) {
            measureDisposable.dispose();
            measureDisposable = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_backup:
                // The action type is stored in the shared DataManager before any branch, including
                // the one that sends the user to log in first.
                DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
                // No session leads to cloud login, a session without the password file leads to
                // LoginActivity, and only with both does the backup selection open.
                if (TextUtils.isEmpty(sessionId)) {
                    startActivity(new Intent(getActivity(), LoginCloudActivity.class));
                } else {
                    if (isNoPasswordForBackup()){
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }else {
                        startActivity(new Intent(getActivity(), BackupDataSelectActivity.class));
                    }
                }
                break;
            case R.id.layout_recovery:
                DataManager.getInstance().setActionType(BackupConst.ActionType.RECOVER);
                if (TextUtils.isEmpty(sessionId)) {
                    startActivity(new Intent(getActivity(), LoginCloudActivity.class));
                } else {
                    if (isNoPasswordForBackup()){
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }else {
                        startActivity(new Intent(getActivity(), RecoverSourceActivity.class));
                    }
                }
                break;
            case R.id.layout_transmission:
                startActivity(new Intent(getActivity(), TransferManagerActivity.class));
                break;
            case R.id.layout_explain:
                startActivity(new Intent(getActivity(), ExplainActivity.class));
                break;
            case R.id.layout_setting:
                startActivity(new Intent(getActivity(), SetActivity.class));
                break;
            // The login row opens cloud login or user info, depending on the sessionId cached at
            // the last resume.
            case R.id.layout_login:
                if (TextUtils.isEmpty(sessionId)) {
                    startActivity(new Intent(getActivity(), LoginCloudActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the password file is missing from FileUtil.getPwdFilePath().
     */
    private boolean isNoPasswordForBackup() {
        File file = new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
        if (!file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 空间计量
     */
    private boolean measureSpace() {
        // Returns true only if a request was issued, meaning the network is up and both sessionId
        // and user_id are non-empty; onResume ignores the result.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            String userId = SharedPreferencesHelper.getSharedString("user_id");
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(userId)) {
                NetworkRequest.measureSpace(sessionId, userId, new Observer<BaseResponse<MeasureSpaceInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        measureDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResponse<MeasureSpaceInfo> stringBaseResponse) {
                        // Only a reply whose message is "success" and that carries both space
                        // values is used; it is written to preferences before the UI is updated.
                        if (stringBaseResponse.message != null && stringBaseResponse.message.equals("success")) {
                            if (TextUtils.isEmpty(stringBaseResponse.data.getTotalSpace())
                                    || TextUtils.isEmpty(stringBaseResponse.data.getUsedSpace())) {
                                return;
                            }
                            SharedPreferencesHelper.setSharedString("total_data", stringBaseResponse.data.getTotalSpace());
                            SharedPreferencesHelper.setSharedString("user_data", stringBaseResponse.data.getUsedSpace());
                            setProgressData(stringBaseResponse.data.getUsedSpace(), stringBaseResponse.data.getTotalSpace());
                        }
                    }

                    // Failures are ignored, so the text and bar keep their previous values.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments are byte counts as decimal strings. A non-numeric value throws
     * NumberFormatException before any view changes; it is caught and only logged.
     */
    private void setProgressData(String mUse, String mTotal) {
        try {
            long useData = Long.parseLong(mUse);
            long totalData = Long.parseLong(mTotal);
            use = FileUtil.byteToString(useData);
            total = FileUtil.byteToString(totalData);
            String text = String.format(getResources().getString(R.string.storage_space), use, total);
            storageSpaceText.setText(text);
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            // Float division is truncated: used 1073741824 of total 5368709120 gives 0.2 × 100 =
            // 20, and 999 of 1000 gives 99.9, shown as 99.
            int percent = (int) ((float) useData / totalData * 100);
            storageSpaceSeekBar.setProgress(percent);
        } catch (Exception e) {
            Log.e(TAG, "e= " + e);
        }
    }

    /**
     * 加载头像
     *
     * @param qqIconPath 头像
     * @return mHeaderIconDrawable
     */
    public Drawable getUserHeaderIcon(String qqIconPath) {
        // Returns null when the path is empty or the file is absent. In the absent case it asks
        // the host, which must be a DeliveryActivity, to download the image from the stored URL,
        // so no avatar is set in this pass.
        Drawable mHeaderIconDrawable = null;
        if (!TextUtils.isEmpty(qqIconPath)) {
            File mFile = new File(qqIconPath);
            Log.e("nimei", "qqIconPath = " + qqIconPath);
            if (mFile.exists()) {
                // If decoding fails the bitmap is null, and circleBitmap passes that null through.
                Bitmap bitmap = BitmapFactory.decodeFile(qqIconPath);
                bitmap = circleBitmap(bitmap);
                mHeaderIconDrawable = new BitmapDrawable(bitmap);
            } else {
                Log.e("nimei", "mFile.exists() = no");
                String mHeadImgUrl = SharedPreferencesHelper.getSharedString("pocket_reader_headicon_url");
                String mUserName = SharedPreferencesHelper.getSharedString("user_name");
                ((DeliveryActivity)getActivity()).downHeadImg(mHeadImgUrl, BaseActivity.createHeaderIconPath(mUserName));
            }
        }
        return mHeaderIconDrawable;
    }

    /**
     * 裁剪圆形头像
     */
    public Bitmap circleBitmap(Bitmap bitmap) {
        // The output is a square whose side is the source width. An opaque circle is drawn first,
        // then SRC_IN keeps the source pixels only inside it. A 200×300 source gives a 200×200
        // result with radius 100 at (100,100), and the bottom 100 rows are dropped.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = width;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int x = width / 2;
        int y = height / 2;
        canvas.drawCircle(x, y, width / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    @Override
    public void updateFileList(List<File> fileList) {

    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {

    }

    @Override
    public boolean selectedAll() {
        return false;
    }

    @Override
    public void setEditStatus(int type) {

    }

    @Override
    public void deliveryFiles() {

    }

    @Override
    public List<File> getCurrentFileList() {
        return null;
    }

    /**
     * Starts at 0, so the first back press is always treated as a first press.
     */
    long backTime = 0;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes the activity. Presses at t and t+1500 exit; a
        // press at t+2500 shows the toast again and restarts the window.
        if (System.currentTimeMillis() - backTime > 2 * 1000) {
            backTime = System.currentTimeMillis();
            Toast.makeText(getActivity(), "再按一次退出应用!", Toast.LENGTH_SHORT).show();
        } else {
            getActivity().finish();
        }
    }
}
