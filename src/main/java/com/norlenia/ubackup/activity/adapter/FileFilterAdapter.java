/*
 * Renders three filter groups (file type, size and modification time), each a title with a
 * wrapping row of toggle checkboxes. Selection state lives in resultMap, keyed first by group
 * position and then by option index. The constructor builds it with every option false. filterMap
 * maps each title to its option labels, and sortList fixes the order of the groups. A click flips
 * one entry in resultMap and sets the checkbox to match. clearFilter resets every entry and
 * redraws. setResultMap replaces the whole state, so a replacement needs an entry for every group
 * and option, or binding unboxes a null.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.widget.AutoWrapLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileFilterAdapter extends RecyclerView.Adapter {

    /**
     * Group title to its option labels.
     */
    private Map<String, List<String>> filterMap;
    /**
     * Group titles in display order; the adapter position indexes this list.
     */
    private List<String> sortList;
    /**
     * Group position to (option index to selected); this map, not the checkbox, holds the real
     * state.
     */
    private Map<Integer, Map<Integer, Boolean>> resultMap;

    private Context mContext;

    public FileFilterAdapter(Context context) {
        this.mContext = context;
        filterMap = new HashMap<>();
        sortList = new ArrayList<>();
        initData();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_file_filter, parent, false);
        return new FileFilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FileFilterViewHolder) holder).tvFilterType.setText(sortList.get(position));
        // Labels are found by the title at this position, and the position is passed on so each
        // checkbox reads and writes its own group in resultMap.
        BindDataToFlexboxLayout(((FileFilterViewHolder) holder).flFilterList, filterMap.get(sortList.get(position)), position);
    }


    /**
     * The parameter named sortList is the option labels and hides the field of that name. All
     * checkboxes are rebuilt on every bind, because the old ones are removed first.
     */
    private void BindDataToFlexboxLayout(AutoWrapLinearLayout autoWrapLinearLayout, List<String> sortList, final int position) {
        autoWrapLinearLayout.removeAllViews();
        for (int i = 0; i < sortList.size(); i++) {
            final CheckBox checkBox = new CheckBox(mContext);
            checkBox.setText(sortList.get(i));
            // With no button drawable, the checked and unchecked look comes only from the
            // background and text color selectors.
            checkBox.setButtonDrawable(null);
            checkBox.setGravity(Gravity.CENTER);
            // The size is in raw pixels, so it is not scaled by screen density.
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,42);
            checkBox.setTextColor(mContext.getResources().getColorStateList(R.color.filter_chebox_color_selector));
            checkBox.setBackground(mContext.getResources().getDrawable(R.drawable.filter_checkbox_selector));
            // Unboxing the Boolean throws if resultMap lacks this group or option.
            checkBox.setChecked(resultMap.get(position).get(i));
            final int finalI = i;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map is toggled first and the checkbox set to match, so the stored state
                    // and the view agree after each click.
                    if (resultMap.get(position).get(finalI)) {
                        resultMap.get(position).put(finalI, false);
                        checkBox.setChecked(false);
                    } else {
                        resultMap.get(position).put(finalI, true);
                        checkBox.setChecked(true);
                    }
                }
            });

            autoWrapLinearLayout.addView(checkBox);
        }
    }

    @Override
    public int getItemCount() {
        // Three groups; equal to sortList's size because initData fills both with the same titles.
        return filterMap.size();
    }

    /**
     * Only the reference is replaced and nothing is notified, so visible checkboxes change on
     * their next bind.
     */
    public void setResultMap(Map<Integer, Map<Integer, Boolean>> resultMap) {

        this.resultMap = resultMap;

    }

    public Map<Integer, Map<Integer, Boolean>> getResultMap() {
        return resultMap;
    }

    class FileFilterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFilterType; //筛选的类型名
        private AutoWrapLinearLayout flFilterList;  //筛选列表

        public FileFilterViewHolder(View itemView) {
            super(itemView);
            tvFilterType = (TextView) itemView.findViewById(R.id.tv_filter_type);
            flFilterList = (AutoWrapLinearLayout) itemView.findViewById(R.id.auto_wrap_radio_group);
        }
    }


    boolean isInit = false;


    /**
     * The index passed to initResultMap (0, 1, 2) must equal the title's position in sortList,
     * because binding uses the adapter position for both lookups.
     */
    private void initData() {


        resultMap = new HashMap<>();
        List<String> sort = new ArrayList<>();
        sort.add("文档");
        sort.add("图片");
        sort.add("视频");
        sort.add("音乐");
        initResultMap(0, sort);
        filterMap.put("文件类型:", sort);


        List<String> sort1 = new ArrayList<>();
        sort1.add("不到1M");
        sort1.add("1-3M");
        sort1.add("3-10M");
        sort1.add("10M以上");
        initResultMap(1, sort1);
        filterMap.put("文件大小:", sort1);

        List<String> sort2 = new ArrayList<>();
        sort2.add("刚刚");
        sort2.add("当天");
        sort2.add("1周内");
        sort2.add("1个月内");
        sort2.add("1年内");
        initResultMap(2, sort2);
        filterMap.put("修改时间:", sort2);


        sortList.add("文件类型:");
        sortList.add("文件大小:");
        sortList.add("修改时间:");

    }

    /**
     * Stores one false per option under the group key, replacing any earlier map for that group;
     * e.g. four labels give entries 0 to 3.
     */
    public void initResultMap(int position, List<String> sortList) {

        Map<Integer, Boolean> tempMap = new HashMap<>();
        for (int i = 0; i < sortList.size(); i++) {
            tempMap.put(i, false);
        }
        resultMap.put(position, tempMap);

    }

    public void clearFilter() {
        // Walks the keys 0 to size-1, which relies on the group keys being contiguous from 0:
        // three groups are keys 0, 1 and 2.
        for (int i = 0; i < resultMap.size(); i++) {
            for(int j=0;j<resultMap.get(i).size();j++){
                resultMap.get(i).put(j,false);
            }
        }
        notifyDataSetChanged();

    }
}
