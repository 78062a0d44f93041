/*
 * Feeds a ListView of backup tasks. Each row is a ZeusisItemView showing the task name and its
 * time, converted from "yyyy-MM-dd HH-mm-ss" to "yyyy/MM/dd HH:mm". In select mode a row shows a
 * checkbox set from the task's isSelect, otherwise a right arrow. The list is held by reference:
 * update swaps it, while remove and updateName change it in place, and each then notifies.
 * setSelectMode does not notify, so the list must be refreshed for the mode change to show.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.widget.listview.item.ZeusisItemView;
import com.norlenia.utillib.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecoverDataAdapter extends BaseAdapter {
    private static final String TAG = "ZsBackup.RecoverDataAdapter";

    private Context context;
    private List<BackupTask> backupTasks = new ArrayList<>();
    private boolean isSelectMode;

    public RecoverDataAdapter(Context context, List<BackupTask> backupTasks) {
        this.context = context;
        this.backupTasks = backupTasks;
    }

    public void update(List<BackupTask> backupTasks) {
        this.backupTasks = backupTasks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return backupTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return backupTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift after a removal and are not stable.
        return position;
    }

    public void remove(int position) {
        LogUtil.d(TAG, ".remove() position:" + position);
        // Removes by index, changing the caller's list too; an out-of-range position throws.
        backupTasks.remove(position);
        notifyDataSetChanged();
    }

    public void updateName(int position, BackupTask backupTask) {
        LogUtil.d(TAG, ".updateName() position:" + position);
        backupTasks.set(position, backupTask);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZeusisItemView viewHolder;
        // The new item view is its own tag, so a reused convertView is cast straight back to the
        // row view.
        if (convertView == null) {
            viewHolder = new ZeusisItemView(context);
            viewHolder.setBackgroundResource(R.drawable.zs_preference_bg_selector_light);
            convertView = viewHolder;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ZeusisItemView) convertView.getTag();
        }

        viewHolder.setPrimaryTextView(backupTasks.get(position).name);
        // Parses with hyphens in the time part and seconds, then reformats with slashes in the
        // date, a colon in the time and no seconds.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA);
        try {
            Date date = fmt.parse(backupTasks.get(position).time);
            fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
            String text = fmt.format(date);
            viewHolder.setSecondaryTextView(text);
        } catch (ParseException e) {
            e.printStackTrace();
            viewHolder.setSecondaryTextView(backupTasks.get(position).time);
        }

        if (isSelectMode) {
            viewHolder.showCheckBox();
            viewHolder.setChecked(backupTasks.get(position).isSelect);
        } else {
            viewHolder.setRightIcon(R.drawable.arrow_right);
            viewHolder.showRightImageIcon();
        }
        return convertView;
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Only stores the flag; rows change on the next notify or redraw.
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }
}
