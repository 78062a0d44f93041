/*
 * Validates a backup name typed by the user and returns a localized message for the first rule it
 * breaks, or null when the name passes.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.text.TextUtils;

import com.norlenia.ubackup.R;

/**
 * Path工具类
 */
public class PathUtil {

    private static final int BACKUP_NAME_MAX_LENGTH = 24;

    /**
     * 检查文件路径是否合法
     *
     * @return 不合法时返回提示文字，合法时返回 null
     */
    public static String checkFilePathValid(Context context, String path) {
        String tips = null;

        if(TextUtils.isEmpty(path)){
            tips = context.getString(R.string.file_name_can_not_empty);
        }else if(path.length() > BACKUP_NAME_MAX_LENGTH){
            tips = context.getString(R.string.tip_file_name_max_length,BACKUP_NAME_MAX_LENGTH);
        }else{

            // The forbidden characters come from a comma-separated string resource, and the name
            // is rejected if it contains any one of them.
            String specialCharaterRule = context.getString(R.string.special_character);// 非法字符
            String[] specialStr = specialCharaterRule.split(",");

            for(int i=0; i<specialStr.length; i++){
                if(path.contains(specialStr[i])){
                    tips = context.getString(R.string.file_name_can_not_contains_invalid_character);
                    break;
                }
            }

        }

        return tips;
    }
}
