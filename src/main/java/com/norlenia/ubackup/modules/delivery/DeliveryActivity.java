/*
 * Hosts a file-manager screen with three parts: a container frame whose fragment is swapped by
 * bottom navigation, a right-hand filter drawer with a search box, and a self-update flow. Child
 * fragments call back through public methods to read or set the current DeliveryContract.IView,
 * push or pop fragments, open the drawer, hide the bottom bar and share copy or cut state. The
 * drawer's confirm button runs FileFilterUtil over the list the current view reports and hands the
 * result back to that same view. On creation the activity builds its views, shows a loading dialog
 * until a worker thread posts a finished message, and asks the server for a newer version.
 */
package com.norlenia.ubackup.modules.delivery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.adapter.FileFilterAdapter;
import com.norlenia.ubackup.bean.AppInfo;
import com.norlenia.ubackup.download.DownloadManager;
import com.norlenia.ubackup.download.FileCallBack;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.gallery.PictureFragment;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.util.APPInfoUtil;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.BottomNavigationViewHelper;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

public class DeliveryActivity extends BaseActivity implements View.OnClickListener {
  private DrawerLayout mDrawerLayout;
  private BottomNavigationView bottomNavigationView;
  private View bottomNavigationLine;
  private FrameLayout contentLayout;
  private List<Fragment> mFragments = new ArrayList<>();
  private List<String> mTitles = new ArrayList<>();
  private EditText etSearchText;
  private TextView tvConfirm;
  private ImageView ivClear;
  private RecyclerView rvFilter;
  private TextView tvClearFilter;
  private FileFilterAdapter filterAdapter;
  private ProgressDialog progressDialog;
  private ProgressDialog upProgressDialog;

  private RecentFragment mRecentFragment;
  private ClassifyManagerFragment classifyManagerFragment;
  private PictureFragment pictureFragment;
  private CloudFileManagerFragment cloudFileManagerFragment;

  private FindFragment findFragment;
  private MineFragment mineFragment;
  private SDFileManagerFragment sdFileManagerFragment;

  private static final String TAG = "DeliveryActivity";

  /**
   * Holds the previous current view and is updated only by setCurrentFragment; the navigation
   * listener, addFragment, removeFragment and initView assign currentFragment without touching it.
   */
  private DeliveryContract.IView lastFragment;

  /**
   * Receives filter results, back presses and getFragment calls. initView sets it to the recent
   * fragment, so it stays non-null unless a caller passes null to setCurrentFragment.
   */
  private DeliveryContract.IView currentFragment;

  private static final int MSG_PRELOAD_DATA_FINISHED = 10;

  /**
   * Created during field initialisation, which runs on the main thread, so the no-argument Handler
   * binds to the main looper and handleMessage runs there.
   */
  MyHandler mHandler = new MyHandler(this);

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_delivery);
    initView();
    preloadDataInThread();
    upgradeAppDialog();
  }

  private void initView() {
    mDrawerLayout = findViewById(R.id.drawerlayout);
    contentLayout = findViewById(R.id.framelayout);
    bottomNavigationView = findViewById(R.id.navigation_bottom_view);
    // The tint is cleared only on non-pocket devices, so icons keep their own colours there, while
    // pocket devices keep the default tint.
    if (!AppUtils.isPocketDevice()) {
      bottomNavigationView.setItemIconTintList(null);
    }
    bottomNavigationLine = findViewById(R.id.bottom_navigation_line);
    BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);
    etSearchText = findViewById(R.id.et_search_text);
    tvConfirm = findViewById(R.id.tv_confirm);
    tvConfirm.setOnClickListener(this);
    ivClear = findViewById(R.id.iv_clear);
    ivClear.setOnClickListener(this);
    tvClearFilter = findViewById(R.id.tv_clear_filter);
    tvClearFilter.setOnClickListener(this);
    rvFilter = findViewById(R.id.rv_filter);
    filterAdapter = new FileFilterAdapter(this);
    rvFilter.setLayoutManager(new LinearLayoutManager(this));
    rvFilter.setAdapter(filterAdapter);
    // Swipe gestures cannot open the filter drawer; within this class it is opened only through
    // switchDrawerLayout.
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    // mFragments and mTitles are filled in step, five entries each, so index i of one matches
    // index i of the other.
    mRecentFragment = new RecentFragment();
    mFragments.add(mRecentFragment);
    mTitles.add("最近");
    classifyManagerFragment = new ClassifyManagerFragment();
    mFragments.add(classifyManagerFragment);
    mTitles.add("分类");
    pictureFragment = new PictureFragment();
    mFragments.add(pictureFragment);
    mTitles.add("相册");
    cloudFileManagerFragment = new CloudFileManagerFragment();
    mFragments.add(cloudFileManagerFragment);
    mTitles.add("云盘");
    mineFragment = new MineFragment();
    mFragments.add(mineFragment);
    mTitles.add("我的");
    // The recent fragment is shown first and becomes current by direct assignment rather than
    // through setCurrentFragment, so lastFragment stays null.
    replaceFragment(mRecentFragment);
    currentFragment = mRecentFragment;
    bottomNavigationView.setOnNavigationItemSelectedListener(
        new BottomNavigationView.OnNavigationItemSelectedListener() {
          @Override
          public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each handled id replaces the container's content and sets currentFragment. The album
            // fragment built above has no case here. Returning false for any other id keeps that
            // item from being shown as selected.
            switch (item.getItemId()) {
              case R.id.navigation_local:
                replaceFragment(mRecentFragment);
                currentFragment = mRecentFragment;
                return true;
              case R.id.navigation_classify:
                replaceFragment(classifyManagerFragment);
                currentFragment = classifyManagerFragment;
                return true;
              case R.id.navigation_cloud_disk:
                replaceFragment(cloudFileManagerFragment);
                currentFragment = cloudFileManagerFragment;
                return true;
              case R.id.navigation_mine:
                replaceFragment(mineFragment);
                currentFragment = mineFragment;
                return true;
              default:
                break;
            }
            return false;
          }
        });
  }

  private void preloadDataInThread() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("正在加载中...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The worker thread only posts MSG_PRELOAD_DATA_FINISHED, so the non-cancelable loading dialog
    // stays up until the main looper handles that message.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
              }
            })
        .start();
  }

  private class MyHandler extends Handler {
    WeakReference<Activity> mWeakReference;

    public MyHandler(Activity activity) {
      mWeakReference = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      int what = msg.what;
      // Messages with any other what value fall through and are ignored.
      switch (what) {
        case MSG_PRELOAD_DATA_FINISHED:
          progressDialog.dismiss();
          break;
      }
    }
  }

  /**
   * replace removes every fragment in the container, including ones pushed by addFragment, and is
   * not put on the back stack. commit is asynchronous, so the swap happens on a later main-thread
   * pass.
   */
  public void replaceFragment(Fragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    fm.beginTransaction().replace(R.id.framelayout, fragment).commit();
  }

  /**
   * Adds on top of whatever the container holds and records the transaction on the back stack, so
   * popping it shows the fragment below again. currentFragment switches at once, even though the
   * commit runs later.
   */
  @SuppressLint("RestrictedApi")
  public void addFragment(BaseFileManagerFragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    currentFragment = fragment;
    ft.add(R.id.framelayout, fragment).addToBackStack(null).commit();
  }

  /**
   * currentFragment is set to the very fragment being removed, so after this call it refers to a
   * fragment no longer in the container until a caller sets another.
   */
  public void removeFragment(BaseFileManagerFragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    currentFragment = fragment;
    ft.remove(fragment).commit();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_clear:
        etSearchText.setText("");
        break;
      // The filter takes three inputs: the drawer's checked options from getResultMap, the current
      // view's file list and the search text. The filtered list goes back to the same view, and
      // only then are the keyboard and drawer closed.
      case R.id.tv_confirm:
        getFragment()
            .updateFileListByFilter(
                FileFilterUtil.filterFiles(
                    filterAdapter.getResultMap(),
                    getFragment().getCurrentFileList(),
                    etSearchText.getText().toString()));
        // 隐藏键盘
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
        // 关闭抽屉
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
        break;
      case R.id.tv_clear_filter:
        // clear filter.
        filterAdapter.clearFilter();
        break;
    }
  }

  /**
   * 获取Activity中当前Fragment。
   *
   * @return
   */
  public DeliveryContract.IView getFragment() {
    return currentFragment;
  }

  /**
   * Keeps one step of history. With current X, a call with A makes lastFragment X and current A; a
   * further call with B makes lastFragment A.
   */
  public void setCurrentFragment(DeliveryContract.IView currentFragment) {
    lastFragment = this.currentFragment;
    this.currentFragment = currentFragment;
  }

  public DeliveryContract.IView getLastFragment() {
    return lastFragment;
  }

  @Override
  public void onBackPressed() {
    // Back handling is delegated: the activity's default back action runs only when
    // currentFragment is null, so otherwise the view alone decides what back does.
    if (currentFragment != null) {
      currentFragment.onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  public DrawerLayout getDrawerLayout() {
    return mDrawerLayout;
  }

  public void switchDrawerLayout(boolean isOpen) {
    if (isOpen) {
      mDrawerLayout.openDrawer(Gravity.RIGHT);
    } else {
      mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN goes through the keyboard check and then the normal Activity dispatch.
    // Other actions go straight to the window and then to onTouchEvent, the same order Activity
    // uses, which calls onUserInteraction on ACTION_DOWN alone.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
      View v = getCurrentFocus();
      if (isShouldHideInput(v, ev)) {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          assert v != null;
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          // 让抽屉布局获取焦点，使输入框失去焦点
          mDrawerLayout.setClickable(true);
          mDrawerLayout.setFocusable(true);
          mDrawerLayout.setFocusableInTouchMode(true);
          mDrawerLayout.requestFocusFromTouch();
        }
      }
      return super.dispatchTouchEvent(ev);
    }
    if (getWindow().superDispatchTouchEvent(ev)) {
      return true;
    }
    return onTouchEvent(ev);
  }

  /**
   * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
   *
   * @param v 当前得到焦点的View
   * @param event 用户的点击
   * @return true：隐藏；当前得到焦点的View非EditText时则不隐藏
   */
  public boolean isShouldHideInput(View v, MotionEvent event) {
    // Example: an EditText at window position (100, 200), 300 wide and 80 high, covers 100 < x <
    // 400 and 200 < y < 280. A down at (150, 250) is inside and returns false; one at (50, 250)
    // returns true. The comparisons are strict, so a touch exactly on an edge counts as outside. A
    // null or non-EditText focus returns false.
    if (v != null && (v instanceof EditText)) {
      int[] leftTop = {0, 0};
      //获取输入框当前的location位置
      v.getLocationInWindow(leftTop);
      int left = leftTop[0];
      int top = leftTop[1];
      int bottom = top + v.getHeight();
      int right = left + v.getWidth();
      return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
    ElinkDeviceUtils.setEinkFullUpdate(5, 800);
  }

  /**
   * The bar and its divider line are shown or hidden together; GONE also frees their space for the
   * container.
   */
  public void setBottomViewVisibility(boolean bv) {
    bottomNavigationView.setVisibility(bv ? View.VISIBLE : View.GONE);
    bottomNavigationLine.setVisibility(bv ? View.VISIBLE : View.GONE);
  }

  private void upgradeAppDialog() {
    // Any apk left from an earlier download at the external storage root is deleted before the
    // check, so an old file does not sit under the name downloadApk writes to.
    String fileStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    File file = new File(fileStoreDir, "UBackup.apk");
    if (file.exists()) {
      file.delete();
    }
    // With no connection, a toast is the only feedback and no request is made.
    if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
      Toast.makeText(DeliveryActivity.this, "请检测网络是否连接", Toast.LENGTH_SHORT).show();
    } else {
      NetworkRequest.getAppDownload(
          new Observer<BaseResponse<AppInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(BaseResponse<AppInfo> updateInfo) {
              if (updateInfo != null && updateInfo.data != null) {
                String downloadUrl = updateInfo.data.getDownUrl();
                // Versions are compared by dropping every dot and parsing the rest as one integer.
                // For example, server 1.3.0 becomes 130 and local 1.2.9 becomes 129; since 130 >
                // 129, the dialog shows, while equal or lower numbers show nothing. A version
                // string with non-digit characters makes parseInt throw NumberFormatException.
                int versionNum = Integer.parseInt(updateInfo.data.getVersion().replace(".", ""));
                int localVersionNum =
                    Integer.parseInt(APPInfoUtil.getVersionName(getBaseContext()).replace(".", ""));
                if (versionNum > localVersionNum) {
                  final Dialog dialog = new Dialog(DeliveryActivity.this, R.style.BottomDialog);
                  // Not cancelable, so back presses and outside taps do nothing; only the two
                  // buttons close it.
                  dialog.setCancelable(false);
                  View view =
                      LayoutInflater.from(DeliveryActivity.this)
                          .inflate(R.layout.dialog_auto_install_dialog, null);
                  TextView tvTitle = (TextView) view.findViewById(R.id.tv_warning);
                  TextView tvMessage = (TextView) view.findViewById(R.id.tv_warning_text);
                  ZeusisCheckbox checkbox = (ZeusisCheckbox) view.findViewById(R.id.ck_auto_install);
                  TextView tvTip = (TextView) view.findViewById(R.id.tip_never_text);
                  // The checkbox and its tip are hidden, so only the title, message and two
                  // buttons show. The listener below writes the checkbox state to shared
                  // preferences under the key ignore.
                  checkbox.setVisibility(View.GONE);
                  tvTip.setVisibility(View.GONE);
                  TextView tvSure = (TextView) view.findViewById(R.id.tv_sure);
                  TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                  dialog.setContentView(view);
                  tvSure.setText(R.string.upgrade_now);
                  tvTitle.setText(R.string.new_version);
                  tvMessage.setText(R.string.is_upgrade);
                  tvTip.setText(R.string.ignore_this_version);
                  checkbox.setOnCheckedChangeListener(
                      new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                          SharedPreferencesHelper.setSharedBoolean("ignore", isChecked);
                        }
                      });
                  tvSure.setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          // The download starts before the dialog closes; progress and install are
                          // handled by the callback built in downloadApk.
                          downloadApk(downloadUrl);
                          dialog.dismiss();
                        }
                      });
                  tvCancel.setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          dialog.dismiss();
                        }
                      });
                  dialog.show();
                }
              }
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
          });
    }
  }

  private void downloadApk(String downloadUrl) {
    String fileStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Writes to the same external-storage-root name that upgradeAppDialog deletes. onStart must
    // run before progress and onError, because both use upProgressDialog and only onStart creates
    // it.
    FileCallBack<ResponseBody> callBack =
        new FileCallBack<ResponseBody>(fileStoreDir, "UBackup.apk") {
          @Override
          public void onSuccess(ResponseBody body) {
            LogUtil.e("nimei", "onSuccess: ");
          }

          @Override
          public void progress(final long progress, final long total) {
            // The division runs in long arithmetic first, and the cast drops the added 0.5.
            // Example: 512 of 1024 gives 100*512/1024 = 50, and 1023 of 1024 gives 99, so 100 is
            // reached only when progress equals total. A total of zero throws ArithmeticException.
            int percent = (int) (100 * progress / total + 0.5);
            upProgressDialog.setProgress(percent);
            if (upProgressDialog.getProgress() == 100) {
              upProgressDialog.dismiss();
              File apkFile = new File(fileStoreDir, "UBackup.apk");
              // The file is installed only when its package name and signatures match this app;
              // otherwise the mismatch is logged and the file deleted.
              if (isSignedLikeInstalledApp(apkFile)) {
                DownloadManager.installApk(apkFile, getApplicationContext());
              } else {
                LogUtil.e(TAG, "downloaded package does not match installed signature");
                apkFile.delete();
              }
            }
          }

          @Override
          public void onStart() {
            upProgressDialog = new ProgressDialog(DeliveryActivity.this);
            upProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upProgressDialog.setCancelable(false);
            upProgressDialog.setMessage(getString(R.string.app_name) + "正在更新");
            // The negative button only dismisses the dialog; nothing in this callback calls
            // downloadManager.
            upProgressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "取消更新",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    upProgressDialog.dismiss();
                  }
                });
            upProgressDialog.show();
          }

          @Override
          public void onCompleted() {
            LogUtil.e("nimei", "onCompleted: ");
          }

          @Override
          public void onError(Throwable e) {
            // Closes the dialog made in onStart before showing the network-error toast.
            upProgressDialog.dismiss();
            Toast.makeText(getBaseContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
          }
        };
    DownloadManager downloadManager = new DownloadManager();
    downloadManager.download(callBack, downloadUrl);
  }

  /**
   * Returns true only when four things hold: the archive parses, it carries at least one
   * signature, it has this app's package name, and its signature array equals the installed one
   * element by element in the same order. A NameNotFoundException for the installed package also
   * yields false.
   */
  private boolean isSignedLikeInstalledApp(File apkFile) {
    try {
      PackageManager pm = getPackageManager();
      PackageInfo archiveInfo =
          pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if (archiveInfo == null
          || archiveInfo.signatures == null
          || archiveInfo.signatures.length == 0
          || !getPackageName().equals(archiveInfo.packageName)) {
        return false;
      }
      PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Three commits run in order. The old instance is removed, then a new one is added on the back
   * stack and becomes currentFragment, then replace clears the container down to that new instance
   * alone.
   */
  public void reLoadMusicFragment(MusicFragment mFragment) {
    removeFragment(mFragment);
    MusicFragment mMusicFragment = new MusicFragment();
    addFragment(mMusicFragment);
    replaceFragment(mMusicFragment);
  }

  public DeliveryContract.IView getClassifyFragment() {
    // Creates an instance only when the field is null; after initView this returns the same
    // instance the navigation shows.
    if (classifyManagerFragment == null) {
      classifyManagerFragment = new ClassifyManagerFragment();
    }
    return classifyManagerFragment;
  }

  private List<File> copyfileList = new ArrayList<>();

  /**
   * 设置复制或剪切文件
   *
   * @param fileList
   */
  public void setCopyfileList(List<File> fileList) {
    // Stores the caller's list itself, so later changes by the caller show through
    // getCopyfileList, and a null argument is kept as null.
    copyfileList = fileList;
  }

  /**
   * 获取复制或剪切文件列表
   *
   * @return
   */
  public List<File> getCopyfileList() {
    return copyfileList;
  }

  /**
   * 记录是否为复制前的状态
   */
  private boolean isCopyStatus;

  /**
   * 设置标记复制前状态
   */
  public void setCopyStatus(boolean mCopyStatus) {
    isCopyStatus = mCopyStatus;
  }

  /**
   * 判断是否是复制前状态
   */
  public boolean isCopyStatus() {
    return isCopyStatus;
  }

  /**
   * 记录是否为剪切前的状态
   */
  private boolean isMoveStatus;

  /**
   * 设置标记剪切前状态
   */
  public void setMoveStatus(boolean mMoveStatus) {
    isMoveStatus = mMoveStatus;
  }

  /**
   * 判断是否是移动前状态
   */
  public boolean isMoveStatus() {
    return isMoveStatus;
  }

  /**
   * 记录来之ReCent界面
   */
  public boolean isFromRecent;
  /**
   * 记录来自备份恢复界面
   */
  private boolean isFromBackupRecover;

  public void setFromWhere() {
  }
}
