/*
 * Base for the file-list screens hosted by DeliveryActivity: it inflates a shared layout, wires
 * the title bar, pull-to-refresh, sort dialog and two bottom menus, and leaves listing, deleting
 * and refresh work to subclasses. Selection mode switches between a copy/move/delete/more bar and
 * a new-folder/paste bar; copy and move store the selection and flags on the activity, and paste
 * reads them back from whichever fragment is showing. Copy and move run on a worker thread, then
 * post a message to the main-thread handler, which rescans recent files, refreshes the list and
 * closes the progress dialog. Sort settings are static, so every instance shares them.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.music.AudioPreview;
import com.norlenia.ubackup.service.SearchRecentFileService;
import com.norlenia.ubackup.transferManage.TransferManagerActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.BottomNavigationViewHelper;
import com.norlenia.ubackup.util.CopyFileUtil;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.MoveFileUtil;
import com.norlenia.ubackup.util.SendBroadcastManager;
import com.norlenia.ubackup.util.ToastUtils;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.List;

/**
 * Subclasses supply the list, current path, delete and refresh hooks; DeliveryContract.IView is
 * met here only by an empty deliveryFiles.
 */
public abstract class BaseFileManagerFragment extends Fragment implements DeliveryContract.IView {
    protected View root;
    protected TextView tvTitle;
    protected ImageView tvCancel;
    protected TextView tvSelect;
    protected TextView tvDelivery;
    public ViewGroup topLayoutTitle;
    public Button deleteBtn;
    public BottomNavigationView seletorNavigationView;
    public BottomNavigationView seletorNavigationView2;
    /**
     * Kept in a field so autoRefresh can run the same refresh code that a pull gesture runs.
     */
    public SwipeRefreshLayout.OnRefreshListener mRefreshListener;
    public SwipeRefreshLayout swiperereshlayout;



    /**
     * Holds both selector bars; hidden outside selection mode and shown by select.
     */
    public ViewGroup bottomMenu;


    /**
     * Static, so the order picked in one fragment also applies to every other one and survives the
     * fragment being recreated.
     */
    public static int sortSelect = 0;//user for file sort type ,    0 name  1 type  2 size  3 last time
    public static int sortUpDown = 1;//user for file sort order ,1 up -1 down
    private View promptTab;
    RadioGroup radioGroup;//文件排序选项：名称、类型、大小、时间
    RadioButton radioTime;
    RadioButton radioName;
    RadioButton radioSize;
    RadioButton radioType;


    public DeliveryActivity mDeliveryActivity;
    /**
     * Built once per initTitle and reused as the paste target for both copy and move.
     */
    private CopyFileFragment mCopyFileFragment;
    protected TextView menuCopy;
    protected TextView menuMove;
    protected TextView menuNewFolder;
    protected TextView menuDelete;
    protected TextView menuMore;
    protected TextView menuPaste;

    /**
     * Created by preloadDataInThread and dismissed by the handler one second after a file
     * operation reports back.
     */
    public ProgressDialog progressDialog;


    /**
     * Called after sorting changes and after new-folder, rename, copy and move complete, so it
     * must read sortSelect and sortUpDown.
     */
    public abstract void updateFileList();

    public abstract String getCurrentFilePath();

    public abstract void startDelete();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    /**
     * Message code the copy and move threads send; the handler also accepts code 0, which the
     * FileUtil dialogs may send.
     */
    public static final int MENU_PASTE = 11;
    /**
     * Created without a Looper, so it binds to the thread that builds the fragment; worker threads
     * post to it and every step below runs on that thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            //文件操作完成后，重新扫描最近文件
            Intent intent = new Intent(getActivity(), SearchRecentFileService.class);
            getActivity().startService(intent);

            // The delay gives the rescan and list reload time to start before the refresh spinner
            // and the progress dialog are closed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finishFresh();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 1000);
            // Only codes 0 and MENU_PASTE reload the list; any other code still triggers the
            // rescan and the delayed cleanup.
            if (msg.what == 0) {
                updateFileList();
            } else if (msg.what == MENU_PASTE) {
                updateFileList();
            }
        }

    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Switches the e-ink display mode before anything is drawn.
        ElinkDeviceUtils.setEinkModeGLD();
        if (AppUtils.isPocketDevice()) {
            root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_file_manager_pocket, container, false);
        } else
            root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_file_manager, container, false);


        // initTitle runs first because it finds the shared views and sets mDeliveryActivity, which
        // the subclass init steps and the menus rely on.
        initTitle();
        initView();
        initData();
        initListener();
        return root;


    }

    /**
     * Binds the title bar, refresh layout, both bottom menus and the toolbar, then chooses
     * selection or normal mode from the activity's pending copy/move flags.
     */
    protected void initTitle() {

        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        tvCancel = (ImageView) root.findViewById(R.id.tv_cancel);
        tvSelect = (TextView) root.findViewById(R.id.tv_select);
        tvDelivery = (TextView) root.findViewById(R.id.tv_transfer);
        deleteBtn = (Button) root.findViewById(R.id.btn_delete);
        topLayoutTitle = root.findViewById(R.id.action_bar_Layout);

        swiperereshlayout = root.findViewById(R.id.swiperereshlayout);
        mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //发广播通知下拉里的传输中的文件数量
                if( AppUtils.isPocketDevice())
                   SendBroadcastManager.showUpdateToStatusBar(getActivity());
                doingFresh();
                // A pull always shows the spinner for three seconds, whatever time doingFresh
                // takes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                            finishFresh();
                            swiperereshlayout.setRefreshing(false);

                    }
                }, 3000);
            }
        };
        swiperereshlayout.setOnRefreshListener(mRefreshListener);

        topLayoutTitle.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);

        seletorNavigationView = (BottomNavigationView) root.findViewById(R.id.navigation_seletor_view);
        seletorNavigationView2 = (BottomNavigationView) root.findViewById(R.id.navigation_seletor_view2);

        if (AppUtils.isPocketDevice()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                seletorNavigationView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBackgroundTint)));
                seletorNavigationView2.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBackgroundTint)));
                // Pocket devices get a transparent spinner pulled above its resting place, so a
                // pull shows no visible indicator.
                swiperereshlayout.setColorSchemeResources(R.color.transparent,R.color.transparent);
                swiperereshlayout.setProgressViewEndTarget(true, -50);
                root.findViewById(R.id.rv_file).setScrollBarSize(12);
            }
        }
        // Null tint keeps the menu icons in their own drawable colours.
        seletorNavigationView.setItemIconTintList(null);
        seletorNavigationView2.setItemIconTintList(null);

        BottomNavigationViewHelper.disableShiftMode(seletorNavigationView);
        BottomNavigationViewHelper.disableShiftMode(seletorNavigationView2);

        mCopyFileFragment = new CopyFileFragment();
        seletorNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy:
                        // The selection is stored on the activity because paste runs from
                        // mCopyFileFragment, not from this fragment.
                        mDeliveryActivity.setCopyfileList(getSelectedFile());
                        mDeliveryActivity.replaceFragment(mCopyFileFragment);
                        mDeliveryActivity.setCurrentFragment(mCopyFileFragment);
                        mDeliveryActivity.setCopyStatus(true);
                        // Both copy and move mark the source as the normal file list rather than
                        // the recent-files view.
                        setFromWhere();
                        return true;
                    case R.id.menu_move:
                        mDeliveryActivity.setCopyfileList(getSelectedFile());
                        mDeliveryActivity.replaceFragment(mCopyFileFragment);
                        mDeliveryActivity.setCurrentFragment(mCopyFileFragment);
                        mDeliveryActivity.setMoveStatus(true);
                        setFromWhere();
                        return true;

                    case R.id.menu_delete:
                        showDeleteDialog();
                        return true;
                    case R.id.menu_more:
                        showPopupMenu(getActivity().findViewById(R.id.menu_more));
                        return true;
                    case R.id.menu_upload:
                        // Upload falls through to return false, so BottomNavigationView does not
                        // mark the item as selected.
                        deliveryFiles();
                        cancelStatus();
                }
                return false;
            }
        });

        seletorNavigationView2.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_newfolder:
                        FileUtil.showNewFolderDialog(getActivity(), getCurrentFilePath(), handler);
                        return true;
                    case R.id.menu_paste:
                        // Move wins if both flags are set; the dialog is shown before the worker
                        // thread starts so it covers the whole operation.
                        if (mDeliveryActivity.isMoveStatus()) {
                            preloadDataInThread("正在移动中...");
                            moveFiles();
                        } else {
                            preloadDataInThread("正在复制中...");
                            copyFiles();
                        }
                        return true;
                }
                return false;
            }
        });
        final Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);

        mToolbar.setTitle("内部存储");
        // The title was just set to the same text setTitleCenter looks for, so its TextView is
        // found and centred.
        setTitleCenter(mToolbar);

        mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_action_overflow));
        mToolbar.inflateMenu(R.menu.toolbar_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_newfolder:
                        FileUtil.showNewFolderDialog(getActivity(), getCurrentFilePath(), handler);
                        break;
                    case R.id.action_sort:
                        showSortDialog(getActivity());
                        break;
                    case R.id.action_transport:
                        startActivity(new Intent(getActivity(), TransferManagerActivity.class));
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        bottomMenu = (ViewGroup) root.findViewById(R.id.bottom_menu);
        bottomMenu.setVisibility(View.GONE);
        // Must come before cancelStatus and select, which both read flags from the activity.
        mDeliveryActivity = (DeliveryActivity) getActivity();
        //复制或移动未完成时，保持粘贴菜单展开
        if (!mDeliveryActivity.isCopyStatus() && !mDeliveryActivity.isMoveStatus()) {
            cancelStatus();
        } else {
            select();
            topLayoutTitle.setVisibility(View.GONE);
        }

    }

    /**
     * cancelStatus clears the copy/move flags first; the worker still pastes because it reads the
     * file list, not the flags, from the activity.
     */
    public void copyFiles() {
        cancelStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getCurrentFilePath is read on the worker thread, so it gives the folder showing
                // when the thread runs.
                CopyFileUtil.copy(((DeliveryActivity) getActivity()).getCopyfileList(), getCurrentFilePath());
                // Reports completion through the handler so the list reload and dialog dismissal
                // happen on the main thread.
                handler.sendEmptyMessage(MENU_PASTE);

            }
        }).start();

    }

    public void moveFiles() {
        cancelStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as copyFiles; only the utility differs.
                MoveFileUtil.move(((DeliveryActivity) getActivity()).getCopyfileList(), getCurrentFilePath());
                handler.sendEmptyMessage(MENU_PASTE);

            }
        }).start();

    }

    /**
     * Returns null here; copy, move, details, rename and share all take their files from this
     * method.
     */
    public List<File> getSelectedFile() {
        return null;
    }

    private void showPopupMenu(View v) {
        PopupMenu mPopupMenu = new PopupMenu(getContext(), v);//v指定PopupMenu的位置
        mPopupMenu.inflate(R.menu.bottom_menu);//这里加载底部菜单的内容
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_details:
                        // Details and rename act on the first selected file only; with an empty
                        // selection nothing opens, but selection mode is still cleared.
                        if (getSelectedFile().size() != 0)
                            FileUtil.showDetailsDialog(getActivity(), getSelectedFile().get(0));
                        cancelStatus();
                        break;
                    case R.id.action_rename:
                        if (getSelectedFile().size() != 0)
                        FileUtil.showRenameFileDialog(getActivity(), getSelectedFile().get(0), getCurrentFilePath(), handler);
                        cancelStatus();
                        break;
                    case R.id.action_share:
                        try {
                            new Share2.Builder(getActivity())
                                    .setContentType("*/*")
                                    .setShareFileUri(getShareFileUri())
                                    .setTitle("分享")
                                    .build()
                                    .shareBySystem();
                        } catch (Exception e) {
                            // sharing failures are ignored
                        }
                        cancelStatus();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        mPopupMenu.show();
    }

    public Uri getShareFileUri() {
        return gdut.bsx.share2.FileUtil.getFileUri(getActivity(), "*/*", getSelectedFile().get(0));

    }

    ;

    @Override
    public void deliveryFiles() {

    }

    ;


    protected void setBtnVisibility(int status) {
    }

    /**
     * Shows the paste bar instead of the action bar when a copy or move is pending, and hides the
     * activity's own bottom view while selection mode is on.
     */
    public void select() {
        setPasteStatus(mDeliveryActivity.isCopyStatus() || mDeliveryActivity.isMoveStatus());
        bottomMenu.setVisibility(View.VISIBLE);
        mDeliveryActivity.setBottomViewVisibility(false);
        topLayoutTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the number of selected items in the selection title bar.
     */
    public void setTvTitle(int count) {
        // The count is formatted into the form_selected string resource.
        tvTitle.setText(getString(R.string.form_selected, count));
    }

    /**
     * Clears the pending copy/move flags on the activity as well, so leaving selection mode also
     * drops any pending paste.
     */
    public void cancelStatus() {
        setPasteStatus(false);
        mDeliveryActivity.setCopyStatus(false);
        mDeliveryActivity.setMoveStatus(false);
        bottomMenu.setVisibility(View.GONE);
        topLayoutTitle.setVisibility(View.GONE);
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so the user must pick confirm or
     * cancel.
     */
    public void showDeleteDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        dialog.setCancelable(false);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete, null);
        // Pocket devices use an alternate layout; the first inflated view is then discarded.
        if (AppUtils.isPocketDevice()) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete2, null);
        }
        TextView tvSure = (TextView) contentView.findViewById(R.id.tv_sure);
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        dialog.setContentView(contentView);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm hands off to the subclass and leaves clearing selection mode to it; only
                // cancel clears it here.
                startDelete();
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                cancelStatus();
            }
        });

        dialog.show();
    }

    /**
     * Exactly one of the two bars is visible: the paste bar when true, the action bar otherwise.
     */
    private void setPasteStatus(boolean paste) {
        if (paste) {
            seletorNavigationView.setVisibility(View.GONE);
            seletorNavigationView2.setVisibility(View.VISIBLE);
        } else {
            seletorNavigationView2.setVisibility(View.GONE);
            seletorNavigationView.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Picking a sort key reloads the list at once and leaves the dialog open; up or down sets the
     * direction, reloads and closes it.
     */
    public void showSortDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);

        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_sort_filelist, null);
        if (AppUtils.isPocketDevice())
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_sort_filelist2, null);

        TextView tvWarning = (TextView) contentView.findViewById(R.id.tv_warning);
        TextView tvUp = (TextView) contentView.findViewById(R.id.tv_up);
        TextView tvDown = (TextView) contentView.findViewById(R.id.tv_down);
        dialog.setContentView(contentView);
        radioGroup = contentView.findViewById(R.id.radio_group);
        radioType = contentView.findViewById(R.id.radio_type);
        radioName = contentView.findViewById(R.id.radio_name);
        radioSize = contentView.findViewById(R.id.radio_size);
        radioTime = contentView.findViewById(R.id.radio_time);
        // The current key is checked before the listener is attached, so opening the dialog does
        // not trigger a reload.
        switch (sortSelect) {
            case 0:
                radioName.setChecked(true);
                break;
            case 1:
                radioType.setChecked(true);
                break;
            case 2:
                radioSize.setChecked(true);
                break;
            case 3:
                radioTime.setChecked(true);
                break;
            default:
                break;
        }
        radioGroup.setOnCheckedChangeListener(listener);
        tvUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortUpDown = 1;
                updateFileList();
                dialog.dismiss();
            }
        });
        tvDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Direction is stored as a sign: 1 for ascending, -1 for descending.
                sortUpDown = -1;
                updateFileList();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Maps the checked button to sortSelect, e.g. the size button sets it to 2, then reloads the
     * list with the new key.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radio_name) {
                sortSelect = 0;
                radioName.setChecked(true);
            } else if (checkedId == R.id.radio_type) {
                sortSelect = 1;
                radioType.setChecked(true);
            } else if (checkedId == R.id.radio_size) {
                sortSelect = 2;
                radioSize.setChecked(true);
            } else if (checkedId == R.id.radio_time) {

                sortSelect = 3;
                radioTime.setChecked(true);
            }
            group.check(checkedId);
            updateFileList();

        }
    };


    /**
     * Finds the toolbar's title TextView by temporarily setting a known title and matching its
     * text, centres that view, then puts back the caller's title.
     */
    public static void setTitleCenter(Toolbar toolbar) {
        final String title = "内部存储";
        CharSequence originTitle = toolbar.getTitle();
        toolbar.setTitle(title);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (title.equals(textView.getText())) {
                    textView.setGravity(Gravity.CENTER);
                    Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    textView.setLayoutParams(layoutParams);
                }
            }

            toolbar.setTitle(originTitle);
        }
    }

    /**
     * Starts the subclass's refresh work; finishFresh is called three seconds after a pull, or one
     * second after a file operation reports back.
     */
    protected abstract void doingFresh();

    protected abstract void finishFresh();

    public void setFromWhere() {
        mDeliveryActivity.isFromRecent = false;
    }

    /**
     * Blocks input with a non-cancelable dialog; the handler's delayed task dismisses whichever
     * dialog this field holds then.
     */
    public void preloadDataInThread(String title) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * setRefreshing only shows the spinner and does not fire the listener, so onRefresh is called
     * directly to do the actual refresh.
     */
    public void autoRefresh() {
        // Posted so the spinner is set after the layout has been attached and measured.
        swiperereshlayout.post(new Runnable() {
            @Override
            public void run() {
                swiperereshlayout.setRefreshing(true);
            }
        });
        mRefreshListener.onRefresh();
    }

    public void previewFile(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // On pocket devices audio opens in the app's own AudioPreview, and pictures open in the
        // gallery previewer and return without an intent. Other devices, and books, get a typed
        // ACTION_VIEW intent. Files of no listed type get the type their extension maps to, or */*.
        if (FileFilterUtil.isMusicFile(file)) {
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "audio/*");
            if  (AppUtils.isPocketDevice()){
                // setClass makes the intent explicit, sending it to AudioPreview while keeping the
                // file URI and audio type.
                intent.setClass(getActivity(), AudioPreview.class);

            }
        } else if (FileFilterUtil.isPictureFile(file)) {
            if (AppUtils.isPocketDevice()) {
                GalleryViewInfo galleryViewInfo=new GalleryViewInfo(file.getPath());
                GPreviewBuilder.from(getActivity())
                        .setSingleData(galleryViewInfo)
                        .setCurrentIndex(0)
                        .setType(GPreviewBuilder.IndicatorType.Number)
                        .start();
                    return;
            }
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "image/*");
        } else if (FileFilterUtil.isBooksFile(file)) {
            intent.setDataAndType(Uri.fromFile(file), "text/plain");
            // Books also get a new-task flag, so the reader opens in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            intent.setDataAndType(Uri.fromFile(file), FileFilterUtil.getMimeType(file));
        }
        // When no installed app accepts the intent, a toast is shown instead of crashing.
        try {
            startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtils.showToast("没有找到应用打开");
        }

    }

}
