/*
 * Static factory that builds a plain TextView for a Context and tries to give it one of eight
 * named font families. Every method follows the same steps: create the view, ask Typeface.create
 * for its family in NORMAL style, and apply the typeface only if creation returned a result. A
 * RuntimeException from Typeface.create is printed and swallowed, so callers always get a usable
 * view. To add a font, copy one method and change only the family string.
 */
package com.norlenia.ubackup.widget.textview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

/**
 * @Description 工厂类
 */

public class TextViewFactory {

    /**
     * TargetApi(DONUT) only silences the lint check for the API level; it does not add a runtime
     * version check.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getNSHLTextView(Context context) {
        //Noto Sans Hans Light
        TextView nshl = new TextView(context);
        // Stays null if Typeface.create throws, which is what the null check below relies on.
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-noto-light", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // When no typeface was obtained, the view keeps the default typeface it was constructed
        // with.
        if (tp != null) {
            nshl.setTypeface(tp);
        }
        return nshl;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getNSHMTextView(Context context) {
        //Noto Sans Hans Medium
        TextView nshm = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-noto-medium", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            nshm.setTypeface(tp);
        }
        return nshm;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getNSHRTextView(Context context) {
        //Noto Sans Hans Regular
        TextView nshr = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-noto-regular", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            nshr.setTypeface(tp);
        }
        return nshr;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getNSHBTextView(Context context) {
        //Noto Sans Hans Bold
        TextView nshb = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-noto-bold", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            nshb.setTypeface(tp);
        }
        return nshb;
    }

    /**
     * The four zs-din methods differ from the zs-noto ones only in the family string they request.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getPFDLTextView(Context context) {
        //PF DinText Pro Light
        TextView pfdl = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-din-light", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            pfdl.setTypeface(tp);
        }
        return pfdl;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getPFDMTextView(Context context) {
        //PF DinText Pro Medium
        TextView pfdm = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-din-medium", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            pfdm.setTypeface(tp);
        }
        return pfdm;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getPFDRTextView(Context context) {
        //PF DinText Pro Regular
        TextView pfdr = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-din-regular", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            pfdr.setTypeface(tp);
        }
        return pfdr;
    }

    /**
     * The thin weight exists only for the zs-din family; there is no matching zs-noto method.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static TextView getPFDXTextView(Context context) {
        //PF DinText Pro Thin
        TextView pfdx = new TextView(context);
        Typeface tp = null;
        try {
            tp = Typeface.create("zs-din-thin", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (tp != null) {
            pfdx.setTypeface(tp);
        }
        return pfdx;
    }

}
