/*
 * Adds input filters to an EditText that strip spaces or the characters listed in a
 * comma-separated string resource. The filters are appended to the existing ones, so limits such
 * as a maximum length stay in force.
 */
package com.norlenia.ubackup.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.norlenia.ubackup.R;

import java.util.Arrays;

/**
 * EditText 输入限制，每个方法都追加一个过滤器，可叠加使用
 */
public class EditTextUtil {

    /**
     * 禁止输入空格
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String input = source.subSequence(start, end).toString();
                // Returning null accepts the typed text unchanged; otherwise the returned text
                // replaces it, so pasting "a b c" inserts "abc".
                return input.contains(" ") ? input.replace(" ", "") : null;
            }
        });
    }

    /**
     * 禁止输入文件名非法字符 (R.string.special_character)
     */
    public static void setEditTextInhibitInputSpeChat(EditText editText) {
        final String[] specialStr = editText.getContext().getString(R.string.special_character).split(",");
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String input = source.subSequence(start, end).toString();
                String result = input;
                for (String s : specialStr) {
                    result = result.replace(s, "");
                }
                // Each listed string is removed wherever it occurs, and null is returned when
                // nothing was removed.
                return result.equals(input) ? null : result;
            }
        });
    }

    private static void addFilter(EditText editText, InputFilter filter) {
        InputFilter[] filters = editText.getFilters();
        // setFilters replaces the whole array, so the old filters are copied into an array one
        // longer, with the new filter placed last.
        InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
        newFilters[filters.length] = filter;
        editText.setFilters(newFilters);
    }
}
