/*
 * Screen where the user types a search text and picks filter options from a list. The back key,
 * the back area and the confirm button all end the same way. The adapter's chosen options are
 * stored in the shared DataManager, and the search text goes back to the caller with RESULT_OK
 * under SEARCH_TEXT. Touching outside a focused text box hides the soft keyboard and moves focus
 * to the root layout.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.adapter.FileFilterAdapter;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.utillib.LogUtil;

import java.util.Map;

public class FileFilterActivity extends BaseActivity implements View.OnClickListener {


    /**
     * The extra key under which the typed search text is returned in the result intent.
     */
    public static final String SEARCH_TEXT = "search_text";

    private EditText etSearchText;
    private RecyclerView rvFilter;
    private Button btnConfirm;
    private RelativeLayout rlBack;
    private LinearLayout rootLayout;

    private FileFilterAdapter filterAdapter;
    DataManager dataManager;

    /**
     * Filled only by PrintFilterMap from DataManager. It maps integer groups to integer-keyed
     * on/off flags.
     */
    private Map<Integer , Map<Integer, Boolean>> filterMap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_filter);
        dataManager = DataManager.getInstance();
        initView();
    }

    private void initView() {
        // The top bar is padded down by the status bar height so its content sits below the status
        // bar.
        findViewById(R.id.rl_top).setPadding(0, getStatusBarHeight(), 0, 0);
        rvFilter = (RecyclerView) findViewById(R.id.rv_filter);
        etSearchText = (EditText) findViewById(R.id.et_search_text);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        filterAdapter = new FileFilterAdapter(this);
        rvFilter.setLayoutManager(new LinearLayoutManager(this));
        rvFilter.setAdapter(filterAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break here: the back area falls through to confirm, so both save the
            // filters and return the search text.
            case R.id.rl_back:
                // 页面返回时将过滤器条件保留
            case R.id.btn_confirm:{
                // Filters travel through the DataManager singleton, while only the search text
                // travels back in the result intent.
                dataManager.setFilterMap(filterAdapter.getResultMap());
                Intent intent = new Intent();
                intent.putExtra(SEARCH_TEXT, etSearchText.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }break;
            default:
                break;
        }
    }

    /**
     * Looks up outer keys 0 to size()-1, then inner keys 0 to size()-1, so it only reaches entries
     * whose keys run consecutively from zero.
     */
    private void PrintFilterMap(){
        filterMap = dataManager.getFilterMap();
        for (int i = 0; i < filterMap.size(); i++) {
            LogUtil.e("111","-------------------------");
            for (int j = 0; j < filterMap.get(i).size(); j++) {
                LogUtil.e("111",""+String.valueOf(filterMap.get(i).get(j)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does the same as the confirm button, so the system back key also keeps the filter
        // choices.
        dataManager.setFilterMap(filterAdapter.getResultMap());
        Intent intent = new Intent();
        intent.putExtra(SEARCH_TEXT, etSearchText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // The keyboard check runs only on a finger-down, the start of a tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    assert v != null;
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Making the root layout focusable and requesting focus pulls focus off the
                    // EditText, so the cursor goes away along with the keyboard.
                    rootLayout.setClickable(true);
                    rootLayout.setFocusable(true);
                    rootLayout.setFocusableInTouchMode(true);
                    rootLayout.requestFocusFromTouch();
                }
            }
            // The touch is still dispatched normally, so the tap also reaches the view underneath
            // it.
            ret = super.dispatchTouchEvent(ev);
        } else {
            // Other actions go to the window first and fall back to onTouchEvent if no view
            // consumes them.
            if (getWindow().superDispatchTouchEvent(ev)) {
                ret = true;
            } else {
                ret = onTouchEvent(ev);
            }
        }

        return ret;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * window-relative rectangle. For example, a box at (40,100) sized 200×50 keeps the keyboard
     * for a touch at (100,120) but hides it for one at (100,160). Edges count as outside because
     * the comparisons are strict.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

}
