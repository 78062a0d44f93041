/*
 * Creates typefaces from a font file, a system family name, or an app asset. load reads names that
 * start with asset: from the app assets and caches each result by name. Any other name goes to
 * Typeface.create with the requested style.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

/**
 * 功能描述 ：字体加载工具类
 */
public class TypefaceUtil {

    public static final String NOTO_TTF_FILE_PATH = "/system/fonts/Zeusis_NotoSansHans-Light.ttf";
    public static final String DIN_TTF_FILE_PATH = "/system/fonts/Zeusis_PFDinTextCondPro-Light.ttf";

    public static final String NOTO_TTF_LIGHT = "zs-noto-light";
    public static final String NOTO_TTF_REGULAR = "zs-noto-regular";
    public static final String DIN_TTF_LIGHT = "zs-din-light";

    private static final String PREFIX_ASSET = "asset:";

    /**
     * Returns null when the file is missing or Typeface rejects it, so callers must handle null.
     */
    public static Typeface createFromFile(String filePath) {
        File file = new File(filePath);
        Typeface typeface = null;
        if (!file.exists()) {
            return typeface;
        }
        try {
            typeface = Typeface.createFromFile(filePath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return typeface;
    }

    public static Typeface create(String ttf) {
        Typeface typeface = null;
        try {
            typeface = Typeface.create(ttf, Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return typeface;
    }

    private static final HashMap<String, Typeface> sCachedFonts = new HashMap<String, Typeface>();

    public static Typeface load(Context context, String familyName, int style) {
        Typeface result = null;
        if (familyName != null && familyName.startsWith(PREFIX_ASSET)) {
            // The lock makes the check and the insert one step, so concurrent callers create each
            // asset font only once.
            synchronized (sCachedFonts) {
                try {
                    if (!sCachedFonts.containsKey(familyName)) {
                        result = Typeface.createFromAsset(
                                context.getAssets(),
                                familyName.substring(PREFIX_ASSET.length()));
                        sCachedFonts.put(familyName, result);
                    } else {
                        result = sCachedFonts.get(familyName);
                    }
                } catch (Exception e) {
                    // A failed load falls back to the default typeface and is not cached, so the
                    // next call tries the asset again. The style argument is not applied to asset
                    // fonts.
                    result = Typeface.DEFAULT;
                }
            }
        } else {
            result = Typeface.create(familyName, style);
        }
        return result;
    }
}
