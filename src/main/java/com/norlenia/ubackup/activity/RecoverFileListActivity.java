/*
 * Lists backup tasks found on storage and lets the user open one for recovery, view its details,
 * rename it or delete it, either one at a time through swipe buttons or several at once in a
 * select mode. File work runs on a worker HandlerThread through mHandler, and each result is
 * posted back to the main thread through mUiHandler, which updates the adapter; the WORK_ and UI_
 * message codes form these request and reply pairs. backupTasks is the list both threads share:
 * the scan replaces it on the worker thread, and the UI reply hands it to RecoverDataAdapter,
 * which SimpleSwipeAdapter wraps for the list view. onCreate must build the adapter before the
 * views, and the worker handler before the first scan message is sent. After a refresh or a delete
 * the worker is also asked to clear APK files, which it does only when no task is left.
 */
package com.norlenia.ubackup.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.RecoverDataAdapter;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.logic.RecoverTaskManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.PathUtil;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.BaseDialog;
import com.norlenia.ubackup.widget.dialog.ModifyDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.ubackup.widget.listview.ZeusisListView;
import com.norlenia.ubackup.widget.listview.adapter.SimpleSwipeAdapter;
import com.norlenia.ubackup.widget.listview.swipe.DefaultExternalView;
import com.norlenia.ubackup.widget.listview.swipe.OnDismissCallback;
import com.norlenia.ubackup.widget.pulltorefresh.PullToRefreshLayout;
import com.norlenia.ubackup.widget.snackbar.SnackBarFactory;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen for the list of backups; select mode is tracked both by isBatchOperate, which drives the
 * options menu and the back key, and by the adapter's own select flag, and the two are switched
 * together.
 */
@Deprecated
public class RecoverFileListActivity extends BaseActivity {

    private static final String TAG = "ZsBackup.RecoverFileListActivity";

    /**
     * Codes handled by mHandler on the worker thread; each one that changes the list answers with
     * the matching UI_ code.
     */
    public static final int WORK_THREAD_MSG_DELETE_TASK = 10001;
    public static final int WORK_THREAD_MSG_RENAME_TASK = 10002;
    public static final int WORK_THREAD_MSG_SCAN_ALL_FOLDER = 10003;
    public static final int WORK_THREAD_MSG_DELETE_TASK_SELECTED = 10004;
    public static final int WORK_THREAD_MSG_DELETE_APK_FOLDER = 10005;

    /**
     * Codes handled by mUiHandler on the main thread, which is the only place the adapter and
     * views are touched.
     */
    public static final int UI_THREAD_MSG_REFRESH_TASK = 10010;
    public static final int UI_THREAD_MSG_DELETE_TASK = 10011;
    public static final int UI_THREAD_MSG_RENAME_TASK = 10012;
    public static final int UI_THREAD_MSG_SELECT_INVALID = 10013;
    public static final int UI_THREAD_MSG_DELETE_TASK_SELECTED = 10014;

    /**
     * Intent key under which a BackupTask is passed to RecoverInfoActivity and
     * RecoverDataSelectActivity.
     */
    public static final String EXTRA_BACKUP_TASK = "EXTRA_BACKUP_TASK";

    /**
     * Starts as an empty list so the adapter has something to hold before the first scan; the scan
     * later replaces the whole reference from the worker thread.
     */
    private List<BackupTask> backupTasks = new ArrayList<>();
    ZeusisListView mRecoverDataListView;
    private RecoverDataAdapter mRecoverDataAdapter;

// ------------------------------Handler--------------------------Start
    private Handler mHandler;
    /**
     * Owns the looper that mHandler runs on; it is stopped in onDestroy.
     */
    private HandlerThread mWorkHandlerThread;
// ------------------------------Handler--------------------------End
    private OnDismissCallback mOnDismissCallback;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, which is the main thread; pending messages are dropped in onDestroy so no reply
     * reaches a destroyed screen.
     */
    @SuppressLint("HandlerLeak") private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reply to a scan: isEmptyTask was already set on the worker, so the empty tips
                // match the new list, which is then handed to the adapter.
                case UI_THREAD_MSG_REFRESH_TASK:
                    mProcessBar.setVisibility(View.GONE);
                    showEmptyTips();
                    mRecoverDataAdapter.update(backupTasks);
                    simpleSwipeAdapter.notifyDataSetChanged();
                    // Worker-side clean-up runs after every refresh; it deletes APK files only
                    // when the list is empty.
                    mHandler.sendEmptyMessage(WORK_THREAD_MSG_DELETE_APK_FOLDER);
                    break;

                case UI_THREAD_MSG_DELETE_TASK:
                    // The position was captured when the user confirmed the removal and is carried
                    // through the worker unchanged in arg1.
                    int position = msg.arg1;
                    mRecoverDataAdapter.remove(position);
                    simpleSwipeAdapter.notifyDataSetChanged();
                    if (mRecoverDataAdapter.isSelectMode()) {
                        // In select mode the header shows the task count, so it is rewritten after
                        // each single removal.
                        mTotalItem.setText(getString(R.string.form_total_number,
                                backupTasks.size()));
                    }
                    checkTaskEmptyFlag();
                    showEmptyTips();
                    mHandler.sendEmptyMessage(WORK_THREAD_MSG_DELETE_APK_FOLDER);
                    break;

                case UI_THREAD_MSG_RENAME_TASK:
                    int position2 = msg.arg1;
                    Object obj = msg.obj;
                    // The worker sends whatever renameRecoverTask returned; a null result leaves
                    // the row unchanged.
                    if (obj != null && (obj instanceof BackupTask)) {
                        BackupTask renameTask = (BackupTask) obj;
                        mRecoverDataAdapter.updateName(position2, renameTask);
                        simpleSwipeAdapter.notifyDataSetChanged();
                    }
                    break;

                case UI_THREAD_MSG_SELECT_INVALID:
                    Toast.makeText(RecoverFileListActivity.this, getString(R.string.invalid_backup_file),
                            Toast.LENGTH_LONG).show();
                    break;

                // After a batch delete, the worker has already deleted the selected tasks' files.
                // Their entries are removed here, where the adapter is told; this refresh hands
                // the list to the adapter, hides the delete button and leaves select mode.
                case UI_THREAD_MSG_DELETE_TASK_SELECTED:
                    Object deleted = msg.obj;
                    for (Iterator<BackupTask> it = backupTasks.iterator(); it.hasNext(); ) {
                        BackupTask task = it.next();
                        // Tasks are matched with List.contains, so the same BackupTask objects
                        // that queueSelectedForDelete collected are found again; for tasks A, B
                        // and C with A and C deleted, only B stays.
                        if (task != null && deleted instanceof List && ((List<?>) deleted).contains(task)) {
                            it.remove();
                        }
                    }
                    checkTaskEmptyFlag();
                    mProcessBar.setVisibility(View.GONE);
                    mRecoverDataAdapter.update(backupTasks);
                    simpleSwipeAdapter.notifyDataSetChanged();
                    showEmptyTips();
                    btnDelete.setVisibility(View.GONE);
                    mHandler.sendEmptyMessage(WORK_THREAD_MSG_DELETE_APK_FOLDER);
                    exitActionMode();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps mRecoverDataAdapter with the swipe buttons; every change is announced through this
     * wrapper, not the inner adapter.
     */
    private SimpleSwipeAdapter simpleSwipeAdapter;

    /**
     * Swipe button that opens a rename dialog filled with the current name, the cursor placed at
     * its end.
     */
    private DefaultExternalView.OnItemClickListener mRenameOnItemClickListener = new DefaultExternalView.OnItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            mModifyDialog = new ModifyDialog(RecoverFileListActivity.this);
            mModifyDialog.setTitle(getString(R.string.recover_list_item_rename_message));
            mModifyDialog.setHintText(getString(R.string.recover_list_item_rename_hint));
            Object obj = mRecoverDataAdapter.getItem(position);
            if (obj != null && (obj instanceof BackupTask)) {
                BackupTask task = (BackupTask) obj;
                mModifyDialog.setText(task.name);
                EditText object = mModifyDialog.getObject();
                object.setSelection(object.length());
            }
            mModifyDialog.positiveAction(getString(R.string.recover_list_item_rename_positive));
            mModifyDialog.positiveActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The soft keyboard is hidden before validation so a snackbar with an error is
                    // not covered by it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mModifyDialog.getObject().getWindowToken(), 0);
                    String newName = mModifyDialog.getText().toString();
                    LogUtil.d(TAG, "mRenameOnItemClickListener newName:" + newName.length());
                    // checkFilePathValid yields an error message or null; a name of only spaces is
                    // turned into the empty-name message, so null means the name may be sent.
                    String result = PathUtil.checkFilePathValid(RecoverFileListActivity.this, newName);
                    if (newName != null && newName.trim().length() == 0)
                        result = getString(R.string.file_name_can_not_empty);
                    // On an error the dialog stays open for another try; only a valid name
                    // dismisses it and closes the swiped row.
                    if (result != null) {
                        SnackBarFactory.getSnackBar(RecoverFileListActivity.this, result).show();
                    } else {
                        Message msg = new Message();
                        msg.what = WORK_THREAD_MSG_RENAME_TASK;
                        RenameObj ob = new RenameObj();
                        // The task is looked up again by position at click time; the rename itself
                        // runs on the worker, which passes the updated task back with the same
                        // position.
                        Object obj = mRecoverDataAdapter.getItem(position);
                        if (obj != null && (obj instanceof BackupTask)) {
                            BackupTask task = (BackupTask) obj;
                            ob.originPath = task.backupPath;
                            ob.newName = newName;
                            ob.backupTask = task;
                            msg.obj = ob;
                            msg.arg1 = position;
                            mHandler.sendMessage(msg);
                        }
                        mModifyDialog.dismiss();
                        mRecoverDataListView.swipeRestore();
                    }
                }
            });
            mModifyDialog.negativeAction(getString(R.string.recover_list_item_rename_negative));
            mModifyDialog.negativeActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModifyDialog.dismiss();
                    mRecoverDataListView.swipeRestore();
                }
            });
            mModifyDialog.show();
        }
    };

    /**
     * Swipe button that closes the swiped row and opens the detail screen for that task.
     */
    private DefaultExternalView.OnItemClickListener mDetailOnItemClickListener =
            new DefaultExternalView.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    mRecoverDataListView.swipeRestore();
                    Object obj = mRecoverDataAdapter.getItem(position);
                    if (obj != null && (obj instanceof BackupTask)) {
                        BackupTask task = (BackupTask) obj;
                        Intent intent = new Intent(RecoverFileListActivity.this, RecoverInfoActivity.class);
                        // putExtra with an object compiles only if BackupTask is Serializable or
                        // Parcelable, so the receiver gets its own copy.
                        intent.putExtra(EXTRA_BACKUP_TASK, task);
                        startActivity(intent);
                    }
                }
            };

    /**
     * Swipe button that confirms and then deletes one task; its files are deleted on the worker
     * before the row is removed in the UI reply.
     */
    private DefaultExternalView.OnItemClickListener mRemoveOnItemClickListener =
            new DefaultExternalView.OnItemClickListener() {
                @Override
                public void onItemClick(final int position) {
                    dialog = new ZeusisDialog(RecoverFileListActivity.this);
                    dialog.title(getString(R.string.recover_list_item_remove_title))
                            .positiveAction(getString(R.string.recover_list_item_remove_positive))
                            .negativeAction(getString(R.string.recover_list_item_remove_negative));
                    dialog.positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            Object obj = mRecoverDataAdapter.getItem(position);
                            if (obj != null && (obj instanceof BackupTask)) {
                                BackupTask task = (BackupTask) obj;
                                String path = task.backupPath;
                                Message msg = new Message();
                                msg.what = WORK_THREAD_MSG_DELETE_TASK;
                                msg.obj = path;
                                msg.arg1 = position;
                                mHandler.sendMessage(msg);
                            }
                            // Starts the list's dismiss of the row at once, while the worker is
                            // still deleting the files.
                            mRecoverDataListView.dismiss(position);
                        }
                    });

                    dialog.negativeActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling closes the swiped row so the list goes back to its normal
                            // state.
                            mRecoverDataListView.swipeRestore();
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            };

    /**
     * Reused by each single-delete confirmation; it is replaced every time a remove button is
     * pressed.
     */
    ZeusisDialog dialog;

    /**
     * Confirmation for a batch delete, built by both the delete button and the menu item.
     */
    ZeusisDialog removeListDialog;

    private View mProcessBar;
    private View mHeaderView;
    private TextView mTotalItem;
    private ZeusisCheckbox mSelectAll;
    /**
     * True only between enterActionMode and exitActionMode.
     */
    private boolean isBatchOperate = false;


    public static final int REQUEST_CODE_SELECT_FILE = 101;
    /**
     * Menu item id of the batch delete icon added in onPrepareOptionsMenu.
     */
    public static final int DELETE_ID = 0;

    private ImageButton btnBack;

    private ImageView btnDelete;

    private ModifyDialog mModifyDialog;

    /**
     * Set by checkTaskEmptyFlag on either thread and read by showEmptyTips and clearApkFolder.
     */
    private boolean isEmptyTask;
    private LinearLayout mEmptyTipsLL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_file_list);
        // initData must run first, since initView wraps mRecoverDataAdapter in the swipe adapter.
        initData();
        initView();
        initHandlerThread();
        // The scan runs on the worker thread; the progress bar stays visible until its reply or
        // the null-result branch hides it.
        mHandler.sendEmptyMessage(WORK_THREAD_MSG_SCAN_ALL_FOLDER);
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages already due finish and then stops the looper; the removals
        // below drop whatever is still queued on either handler.
        if (mWorkHandlerThread != null)
            mWorkHandlerThread.quitSafely();
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        if (mUiHandler != null)
            mUiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        // The content is drawn beneath a transparent status bar, so the top bar gets top padding
        // equal to the status bar's height to stay below it.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        findViewById(R.id.rl_top).setPadding(0, getStatusBarHeight(), 0, 0);

        mProcessBar = findViewById(R.id.progress_bar);
        mHeaderView = findViewById(R.id.header_view);
        mTotalItem = (TextView) findViewById(R.id.total_item);
        mSelectAll = (ZeusisCheckbox) findViewById(R.id.select_all);
        mEmptyTipsLL = (LinearLayout) findViewById(R.id.empty_tips);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnDelete = (ImageView) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        DefaultExternalView defaultExternalView = new DefaultExternalView(
                this, DefaultExternalView.SWIPE_LEFT);
        initItem(defaultExternalView);
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refresh_layout);
        mRecoverDataListView = (ZeusisListView) findViewById(R.id.recover_file_list_view);
        simpleSwipeAdapter = new SimpleSwipeAdapter(mRecoverDataAdapter,
                this, defaultExternalView);
        mRecoverDataListView.setAdapter(simpleSwipeAdapter);

        // Positions index backupTasks directly; in select mode a tap toggles that task, and
        // otherwise it opens the task for recovery.
        mRecoverDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mRecoverDataAdapter.isSelectMode()) {
                    backupTasks.get(position).isSelect = !backupTasks.get(position).isSelect;
                    // Counts selected tasks; with 3 tasks of which 2 were selected, tapping the
                    // third gives 3, equal to the size, so select-all becomes checked.
                    int selectItems = getBackTasksState(backupTasks, true);
                    if (selectItems == backupTasks.size()) {
                        mSelectAll.setChecked(true);
                    } else {
                        mSelectAll.setChecked(false);
                    }
                    simpleSwipeAdapter.notifyDataSetChanged();
                } else {
                    // The chosen task is handed over through DataManager and the intent, which
                    // RecoverDataSelectActivity loads instead of the default set. The activity's
                    // own intent is reused, so its extras are forwarded.
                    DataManager.getInstance().setActionType(BackupConst.ActionType.RECOVER);
                    DataManager.getInstance().setBackupTask(backupTasks.get(position));
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_BACKUP_TASK, backupTasks.get(position));
                    intent.setClass(RecoverFileListActivity.this, RecoverDataSelectActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Applies the checkbox's state to every task, selecting or clearing all of them at once.
        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackTasksState(backupTasks, mSelectAll.isChecked());
                simpleSwipeAdapter.notifyDataSetChanged();
            }
        });

        // A long press outside select mode selects the pressed task and switches to select mode;
        // returning true consumes it, so no tap follows. Inside select mode it returns false.
        mRecoverDataListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mRecoverDataAdapter.isSelectMode()) {
                    backupTasks.get(position).isSelect = !backupTasks.get(position).isSelect;
                    enterActionMode();
                    mSelectAll.setChecked(false);
                    mRecoverDataAdapter.setSelectMode(true);
                    simpleSwipeAdapter.notifyDataSetChanged();
                    mHeaderView.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        // The callback does nothing; removal of the row from the data is driven by the worker's
        // UI_THREAD_MSG_DELETE_TASK reply.
        mOnDismissCallback = new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {

            }
        };
        mRecoverDataListView.enableSwipeDismiss(mOnDismissCallback);
        // Vertical pulls are allowed and horizontal drags are refused by the layout.
        pullToRefreshLayout.setOnPullToRefreshListener(new PullToRefreshLayout.OnPullToRefreshListener() {
            @Override
            public boolean canPull() {
                return true;
            }

            @Override
            public boolean canUp() {
                return true;
            }

            @Override
            public boolean canLeftDrag() {
                return false;
            }

            @Override
            public boolean canRightDrag() {
                return false;
            }

            @Override
            public void onRefresh() {

            }
        });
    }

    /**
     * Nothing happens when no task is selected; otherwise a confirmation dialog is shown.
     */
    private void delete() {
        int selectItems = getBackTasksState(backupTasks, true);
        if ((selectItems != 0)) {
            removeListDialog = new ZeusisDialog(RecoverFileListActivity.this);
            removeListDialog.title(getString(R.string.recover_list_item_remove_title))
                    .positiveAction(getString(R.string.recover_list_item_remove_positive))
                    .negativeAction(getString(R.string.recover_list_item_remove_negative));
            removeListDialog.positiveActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListDialog != null && removeListDialog.isShowing())
                        removeListDialog.dismiss();
                    // The selection is read when the user confirms, not when the dialog opened.
                    queueSelectedForDelete();
                }
            });

            removeListDialog.negativeActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListDialog != null && removeListDialog.isShowing())
                        removeListDialog.dismiss();
                    // Cancelling also leaves select mode, which clears every task's selection.
                    btnDelete.setVisibility(View.GONE);
                    exitActionMode();
                }
            });
            removeListDialog.show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu call; outside select mode it stays
        // empty, and in select mode it gets one delete icon.
        menu.clear();
        boolean result;
        if (!isBatchOperate) {
            result = true;
        } else {
            MenuItem delete = menu.add(0, DELETE_ID, 0, "");
            delete.setIcon(R.drawable.delete);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Same flow as delete(): nothing happens with no selection, otherwise confirm
                    // and queue the selected tasks.
                    int selectItems = getBackTasksState(backupTasks, true);
                    if (selectItems != 0) {
                        removeListDialog = new ZeusisDialog(RecoverFileListActivity.this);
                        removeListDialog.title(getString(R.string.recover_list_item_remove_title))
                                .positiveAction(getString(R.string.recover_list_item_remove_positive))
                                .negativeAction(getString(R.string.recover_list_item_remove_negative));
                        removeListDialog.positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (removeListDialog != null && removeListDialog.isShowing())
                                    removeListDialog.dismiss();
                                queueSelectedForDelete();
                            }
                        });

                        removeListDialog.negativeActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (removeListDialog != null && removeListDialog.isShowing())
                                    removeListDialog.dismiss();
                                exitActionMode();
                            }
                        });
                        removeListDialog.show();
                    }
                    // Returning false lets the platform go on with its normal handling of the
                    // item, such as onOptionsItemSelected.
                    return false;
                }
            });
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // While selecting, the home button leaves select mode instead of doing its default action.
        if (item.getItemId() == android.R.id.home && isBatchOperate) {
            exitActionMode();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu add the delete item; swiping is turned off
     * so rows cannot be swiped open while tasks are selected.
     */
    private void enterActionMode() {
        isBatchOperate = true;
        invalidateOptionsMenu();
        mTotalItem.setText(getString(R.string.form_total_number, backupTasks.size()));
        mRecoverDataListView.disableSwipe();
    }

    /**
     * Undoes enterActionMode: selections are cleared, the header is hidden and swipe dismiss is
     * enabled again with the same callback.
     */
    private void exitActionMode() {
        isBatchOperate = false;
        invalidateOptionsMenu();
        mRecoverDataAdapter.setSelectMode(false);
        mHeaderView.setVisibility(View.GONE);
        setBackTasksState(backupTasks, false);
        simpleSwipeAdapter.notifyDataSetChanged();
        mRecoverDataListView.enableSwipeDismiss(mOnDismissCallback);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is handled in order: first leave select mode, then close an open swiped row, and
        // only then pass it on, which normally closes the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isBatchOperate) {
                exitActionMode();
            } else if (mRecoverDataListView.getSwipeOpenPosition() != AdapterView.INVALID_POSITION) {
                mRecoverDataListView.swipeRestore();
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Runs on the worker thread. The files of each task queued when the delete was confirmed are
     * deleted, and other tasks stay. The entries are removed on the UI thread, which is told only
     * once, after the whole pass.
     */
    private void deleteSelectedItem(List<BackupTask> selected) {
        for (BackupTask task : selected) {
            // A new RecoverTaskManager is made for each task, as for single deletes.
            RecoverTaskManager manager = new RecoverTaskManager();
            manager.deleteRecoverTask(task.backupPath);
        }
        Message msgS = new Message();
        msgS.what = UI_THREAD_MSG_DELETE_TASK_SELECTED;
        // The same list object goes to the UI thread, which removes exactly these tasks.
        msgS.obj = selected;
        mUiHandler.sendMessage(msgS);
    }

    /**
     * Runs on the main thread and copies the selected tasks into a new list, so later taps cannot
     * change what the worker deletes; null entries are skipped.
     */
    private void queueSelectedForDelete() {
        List<BackupTask> selected = new ArrayList<>();
        for (BackupTask task : backupTasks) {
            if (task != null && task.isSelect) {
                selected.add(task);
            }
        }
        // obtainMessage takes a Message from the pool and targets mHandler, so sendToTarget puts
        // it on the worker thread.
        mHandler.obtainMessage(WORK_THREAD_MSG_DELETE_TASK_SELECTED, selected).sendToTarget();
    }

    /**
     * Sets isSelect of every task to the given value; used for select-all and to clear all
     * selections.
     */
    private void setBackTasksState(List<BackupTask> bakcupTasks, boolean isDeleteThis) {
        for (BackupTask tak : bakcupTasks) {
            tak.isSelect = isDeleteThis;
        }
    }

    /**
     * Counts tasks whose isSelect equals the flag; passing true gives the number selected, and for
     * an empty list the result is 0.
     */
    private int getBackTasksState(List<BackupTask> backTasks, boolean isDeleteThis) {
        int i = 0;
        for (BackupTask backupTask : backTasks) {
            if (backupTask.isSelect == isDeleteThis) {
                i++;
            }
        }
        return i;
    }

    /**
     * Adds the three swipe buttons in the order remove, details, rename; each is given an icon and
     * a background colour but no label text.
     */
    private void initItem(DefaultExternalView defaultExternalView) {
        // 删除
        defaultExternalView.addItem(null,
                R.drawable.ic_delete,
                R.color.recover_list_remove_bg, mRemoveOnItemClickListener);
        // 详情
        defaultExternalView.addItem(null,
                R.drawable.ic_information,
                R.color.recover_list_info_bg, mDetailOnItemClickListener);
        // 重命名
        defaultExternalView.addItem(null,
                R.drawable.ic_edit,
                R.color.recover_list_info_bg, mRenameOnItemClickListener);
    }

    private void initData() {
        // The list is still the empty starting one here, so isEmptyTask starts true until the scan
        // replaces it.
        checkTaskEmptyFlag();
        mRecoverDataAdapter = new RecoverDataAdapter(RecoverFileListActivity.this, backupTasks);
    }

    private void showEmptyTips() {
        LogUtil.d(TAG, ".showEmptyTips() isEmptyTask:" + isEmptyTask);
        // Visibility follows only isEmptyTask, so that flag must be updated before each call.
        if (isEmptyTask) {
            mEmptyTipsLL.setVisibility(View.VISIBLE);
        } else {
            mEmptyTipsLL.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only while the preference flag is unset and getStoragePath(this, true) gives an empty
     * path; the text depends on whether an external SD card exists.
     */
    private void showPhoneChangeDialog() {
        if (!getSharedPreferences("china_mobile", MODE_PRIVATE).getBoolean("hasShowPhoneChangeTipRecover", false)) {
            if (TextUtils.isEmpty(DeviceUtils.getStoragePath(this, true))) {
                String tip;
                final String finalHelpDetailContent;
                if (!DeviceUtils.isExistExternalSd(this)) {
                    tip = getString(R.string.phone_change_not_support_sd_tip);
                    finalHelpDetailContent = getString(R.string.not_support_sd_help_detail_content);
                } else {
                    tip = getString(R.string.phone_change_support_sd_tip);
                    finalHelpDetailContent = getString(R.string.support_sd_help_detail_content);

                }
                final SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", MODE_PRIVATE);
                ZeusisDialog.Builder builder = new ZeusisDialog.Builder();
                final BaseDialog baseDialog = builder.build(this);
                baseDialog.setContentView(R.layout.tip_phone_change);
                baseDialog.positiveAction(R.string.i_get_it);
                baseDialog.show();
                ((TextView) baseDialog.findViewById(R.id.tip_content)).setText(tip);
                final ZeusisCheckbox tipNever = (ZeusisCheckbox) baseDialog.findViewById(R.id.tip_never);
                // The "don't show again" box starts checked; the flag is saved with the box's
                // state, so unchecking it lets the tip appear again.
                tipNever.setChecked(true);
                baseDialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baseDialog.cancel();
                        sharedPreferences.edit().putBoolean("hasShowPhoneChangeTipRecover", tipNever.isChecked()).apply();
                    }
                });

                // The help link opens a second dialog with the detail text chosen with the tip.
                baseDialog.findViewById(R.id.help_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ZeusisDialog zeusisDialog = new ZeusisDialog(RecoverFileListActivity.this);
                        zeusisDialog.title(R.string.help_detail);
                        zeusisDialog.message(finalHelpDetailContent);
                        zeusisDialog.positiveAction(R.string.i_get_it);
                        zeusisDialog.show();
                    }
                });
            }
        }
    }

    private void goToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and finishes the
        // activities above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * 初始化工作线程的Handler
     */
    private void initHandlerThread() {
        mWorkHandlerThread = new HandlerThread("check-message-coming");
        mWorkHandlerThread.start();
        // getLooper waits until the new thread has prepared its looper and gives null only if that
        // thread is no longer alive; then the user is sent home and mHandler stays null.
        Looper looper = mWorkHandlerThread.getLooper();
        if (looper == null) {
            goToHome();
            LogUtil.e(TAG, "looper = null ");
        } else {
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    switch (what) {
                        case WORK_THREAD_MSG_DELETE_TASK:
                            RecoverTaskManager manager = new RecoverTaskManager();
                            Object obj = msg.obj;
                            if (obj != null && (obj instanceof String)) {
                                String backupPath = (String) obj;
                                manager.deleteRecoverTask(backupPath);
                            }
                            // The UI reply is sent even if msg.obj was not a path, so the row is
                            // removed either way.
                            Message msgD = new Message();
                            msgD.what = UI_THREAD_MSG_DELETE_TASK;
                            msgD.arg1 = msg.arg1;
                            mUiHandler.sendMessage(msgD);
                            break;
                        case WORK_THREAD_MSG_RENAME_TASK:
                            RecoverTaskManager manager1 = new RecoverTaskManager();
                            Object obj1 = msg.obj;
                            if (obj1 != null && (obj1 instanceof RenameObj)) {
                                RenameObj renameObj = (RenameObj) obj1;
                                BackupTask backupTask = manager1.renameRecoverTask(renameObj.backupTask, renameObj.newName);
                                Message msgR = new Message();
                                msgR.what = UI_THREAD_MSG_RENAME_TASK;
                                msgR.arg1 = msg.arg1;
                                msgR.obj = backupTask;
                                mUiHandler.sendMessage(msgR);
                            }
                            break;
                        case WORK_THREAD_MSG_SCAN_ALL_FOLDER:
                            // The scan result replaces the shared list; the UI thread is told only
                            // through the refresh message that follows.
                            backupTasks = ConfigManager.scanAllFolder();
                            // With a null result the progress bar is hidden through a post to its
                            // view, backupTasks is left null and no refresh is sent.
                            if (backupTasks == null) {
                                mProcessBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProcessBar.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            }
                            // The empty flag is set here, before the refresh, so showEmptyTips on
                            // the UI thread sees the value for the new list.
                            checkTaskEmptyFlag();
                            mUiHandler.sendEmptyMessage(UI_THREAD_MSG_REFRESH_TASK);
                            break;

                        case WORK_THREAD_MSG_DELETE_TASK_SELECTED:
                            deleteSelectedItem((List<BackupTask>) msg.obj);
                            break;

                        case WORK_THREAD_MSG_DELETE_APK_FOLDER:
                            clearApkFolder();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * True for a null or empty list; called on both threads after the list changes.
     */
    private void checkTaskEmptyFlag() {

        isEmptyTask = backupTasks == null || backupTasks.isEmpty();
    }

    private String getUserAppsRootPath() {

        // The suggested storage root followed by "/backup/app/"; the trailing slash ends the path
        // as a folder.
        return  DeviceUtils.getSuggestStoragePath(this) + "/backup/app/";
    }

    /**
     * Runs on the worker and acts only when no task is left; it deletes plain files ending in
     * ".apk" directly inside that folder, so for a.apk, notes.txt and a subfolder only a.apk is
     * removed.
     */
    private void clearApkFolder() {
        if (isEmptyTask) {
            File file = new File(getUserAppsRootPath());

            if (null != file && file.exists()) {
                File[] files = file.listFiles();

                if (null != files) {
                    for (int i = 0; i < files.length; i++) {
                        File apkFile = files[i];

                        if (null != apkFile && apkFile.isFile() && apkFile.getPath().endsWith(".apk")) {
                            apkFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries a rename request to the worker; originPath holds the task's backupPath at the time
     * of the request and backupTask is the task to rename.
     */
    private static class RenameObj {
        public String originPath;
        public String newName;
        public BackupTask backupTask;
    }

}
