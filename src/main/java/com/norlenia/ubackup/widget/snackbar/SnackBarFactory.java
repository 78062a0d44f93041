/*
 * Builds Snackbars with a dark translucent background and restyled message text, and can show a
 * Snackbar's view inside a Toast. The getSnackBar overloads all lead to the two four-argument
 * versions, which fall back to the Activity's content view when no anchor is given and then call
 * initSnackBar. initSnackBar measures the message to choose a single- or multi-line layout and
 * sets padding and gravity to match. For the default duration it shortens single-line bars. It
 * tags multi-line views so that showToast can choose a long toast duration.
 */
package com.norlenia.ubackup.widget.snackbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.utillib.LogUtil;

import java.lang.reflect.Method;

public class SnackBarFactory {
    /**
     * Also serves as a marker: initSnackBar switches to LENGTH_SHORT only when the duration passed
     * in equals this value, so an explicit 3000 is treated like a default overload.
     */
    private static int DEFAULT_DURATION = 3000;
    private static final String TAG = "SnackBarFactory";

    public static void showToast(Context context, Snackbar snackbar) {
        Toast toast = new Toast(context);
        View view = snackbar.getView();
        toast.setView(view);
        // Bottom gravity with horizontal fill stretches the toast across the screen width.
        toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL,0,0);

        // The tag is set by initSnackBar for multi-line text; without it the toast is short.
        if ("isMultiLine".equals(view.getTag())) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    public static void setSnackbarToastText(Toast toast, CharSequence text) {
        toast.setText(text);
    }

    public static Toast getSnackbarToast(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast getSnackbarToast(Context context, int resId) {
        return getSnackbarToast(context, context.getResources().getString(resId));
    }



    /**
     * Overloads without a view need an Activity context, since the anchor is then taken from its
     * window.
     */
    public static Snackbar getSnackBar(Context context, CharSequence text) {
        return getSnackBar(context, null, text, DEFAULT_DURATION);
    }

    public static Snackbar getSnackBar(Context context, int resId) {
        return getSnackBar(context, null, resId, DEFAULT_DURATION);
    }

    public static Snackbar getSnackBar(Context context, CharSequence text, int duration) {
        return getSnackBar(context, null, text, duration);
    }

    public static Snackbar getSnackBar(Context context, int resId, int duration) {
        return getSnackBar(context, null, resId, duration);
    }

    public static Snackbar getSnackBar(Context context, View view, CharSequence text) {
        return getSnackBar(context, view, text, DEFAULT_DURATION);
    }

    public static Snackbar getSnackBar(Context context, View view, int resId) {
        return getSnackBar(context, view, resId, DEFAULT_DURATION);
    }

    public static Snackbar getSnackBar(Context context, View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view == null ? getViewFromContext(context) : view, text, duration);
        initSnackBar(snackbar, context, duration);
        return snackbar;
    }

    public static Snackbar getSnackBar(Context context, View view, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view == null ? getViewFromContext(context) : view, resId, duration);
        initSnackBar(snackbar, context, duration);
        return snackbar;
    }


    private static View getViewFromContext(Context context) {
        // The cast is unchecked, so a non-Activity context throws ClassCastException. The window's
        // content view is preferred, with the decor view's root as fallback.
        Activity a = (Activity) context;
        View decorView = a.getWindow().getDecorView();
        View view = decorView.findViewById(android.R.id.content);
        if (view == null) {
            view = a.getWindow().getDecorView().getRootView();
        }
        return view;
    }

    private static void initToastView(View toastView, Context context) {
        WindowManager wm;
        if (context instanceof Activity) {
            wm = ((Activity) context).getWindowManager();
        } else {
            Context appCtx = context.getApplicationContext();
            wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
        }
        int deviceWidth = wm.getDefaultDisplay().getWidth();

        TextView tv = (TextView) toastView.findViewById(android.R.id.title);
        if (tv == null) {
            LogUtil.i(TAG, "getResourceIdByFilter id:" + "title");
            tv = (TextView) toastView.findViewById(getResourceIdByFilter("title", context));
        }
        if (tv == null) {
            LogUtil.e(TAG, "can't getResourceIdByFilter id:" + "title");
            return;
        } else {
            ((View) tv.getParent()).setBackgroundColor(0xE642474D);
            LinearLayout viewGroup = (LinearLayout) tv.getParent();
            int tv_w = deviceWidth - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight();
            boolean isMultiLine = isMultiLine(tv, tv_w);
            LogUtil.d(TAG, "isMultiLine:" + isMultiLine);
            if (!isMultiLine) {
                viewGroup.removeView(tv);
                LinearLayout tvLayout = new LinearLayout(context);
                tvLayout.setOrientation(LinearLayout.VERTICAL);
                tvLayout.addView(tv);
                viewGroup.addView(tvLayout, 0);
                viewGroup.setGravity(Gravity.CENTER);
                tv.setGravity(Gravity.CENTER);

                int padding_horizontal = DipToPixels(context, 20);
                int padding_vertical = DipToPixels(context, 17);
                tv.setPadding(padding_horizontal, 0,padding_horizontal, 0);
                viewGroup.setPadding(0,padding_vertical+2,0,padding_vertical+3);

            } else {
                toastView.setTag("isMultiLine");
                int padding_horizontal = DipToPixels(context, 20);
                int padding_vertical = DipToPixels(context, 16);
                tv.setPadding(padding_horizontal, 0, padding_horizontal, 0);
                viewGroup.setPadding(0, padding_vertical, 0, padding_vertical + 1);
            }
            tv.setTextColor(0xffffffff);
            tv.setMaxLines(3);
            tv.setLineSpacing(0, 1.2f);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        }
    }
    private static void changeAnim(Context context, Toast toast) {
        WindowManager.LayoutParams wlp = null;
        Class<?> cl = toast.getClass();
        try {
            Method method = cl.getDeclaredMethod("getWindowParams");
            wlp = (WindowManager.LayoutParams) method.invoke(toast);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wlp != null) {
            LogUtil.i(TAG, "changeAnim pass");
            wlp.windowAnimations = R.style.SnackbarAnimation;
        }
    }

    private static void initSnackBar(Snackbar snackbar, Context context, int duration) {
        WindowManager wm;
        if (context instanceof Activity) {
            wm = ((Activity) context).getWindowManager();
        } else {
            Context appCtx = context.getApplicationContext();
            wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
        }
        // The display width in pixels is the limit used to measure the message.
        int deviceWidth = wm.getDefaultDisplay().getWidth();

        View view = snackbar.getView();
        view.setBackgroundColor(0xE642474D);
        // The library's snackbar_text id is tried first, then an id of the same name in the app's
        // own package. If neither is found, only the background has changed.
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        if (tv == null) {
            LogUtil.i(TAG, "getResourceIdByFilter id:" + "snackbar_text");
            tv = (TextView) view.findViewById(getResourceIdByFilter("snackbar_text", context));
        }
        if (tv == null) {
            LogUtil.e(TAG, "can't getResourceIdByFilter id:" + "snackbar_text");
            return;
        } else {

            int textviewPaddingHorizontal = DipToPixels(context, 20);
            // Padding is applied before measuring, so the 40dp of horizontal padding reduces the
            // width left for text.
            tv.setPadding(textviewPaddingHorizontal, 0, textviewPaddingHorizontal, 0);

            // The cast requires the text's parent to be a LinearLayout.
            LinearLayout viewGroup = (LinearLayout) tv.getParent();
            boolean isMultiLine = isMultiLine(tv, deviceWidth);
            LogUtil.d(TAG, "isMultiLine:" + isMultiLine);
            if (!isMultiLine) {
                // An explicit non-default duration is kept even for short text. For example,
                // getSnackBar(ctx, "Saved") passes 3000, which becomes LENGTH_SHORT, while 5000
                // stays 5000.
                if (duration == DEFAULT_DURATION) {
                    snackbar.setDuration(Snackbar.LENGTH_SHORT);
                }
                // Single-line text is moved into its own vertical LinearLayout at index 0, ahead
                // of any remaining siblings, and both the row and the text are centered.
                viewGroup.removeView(tv);
                LinearLayout tvLayout = new LinearLayout(context);
                tvLayout.setOrientation(LinearLayout.VERTICAL);
                tvLayout.addView(tv);
                viewGroup.addView(tvLayout, 0);
                viewGroup.setGravity(Gravity.CENTER);
                tv.setGravity(Gravity.CENTER);

                // At density 2.0, 3dp becomes (int)(6.5) = 6, giving 8px of top padding and 9px of
                // bottom padding.
                int padding_vertical = DipToPixels(context, 3);
            	viewGroup.setPadding(0,padding_vertical+2,0,padding_vertical+3);

            } else {
                // showToast reads this tag. Negative dp values still convert, with truncation
                // toward zero: -8dp at density 2.0 gives (int)(-15.5) = -15px on top and bottom.
                view.setTag("isMultiLine");
                int padding_vertical = DipToPixels(context, -8);
                viewGroup.setPadding(0,padding_vertical,0,padding_vertical);
            }
            tv.setTextColor(0xffffffff);
            // maxLines is set after measuring, so the multi-line decision uses the full, unclipped
            // text height.
            tv.setMaxLines(3);
            tv.setLineSpacing(0, 1.2f);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    private static int getResourceIdByFilter(String name, Context context) {
        Resources res = context.getResources();
        final String defType = "id";
        final String defPackage = context.getPackageName();

        // getIdentifier returns 0 when no id of that name exists in the app package.
        return res.getIdentifier(name, defType, defPackage);
    }

    private static int measureTv(TextView tv, String tv_str, int w) {
        // The width is capped at w while the height is unbounded, so the measured height grows
        // with each wrapped line. Passing null measures the current text. A non-null string
        // replaces the TextView's text.
        int width = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (tv_str != null) {
            tv.setText(tv_str);
        }
        tv.measure(width, height);
        return tv.getMeasuredHeight();
    }

    /*通过测量高度判断是否单行*/
    private static boolean isMultiLine(TextView tv, int tv_w) {
        // The real text is copied first because measureTv overwrites it with the sample. Measuring
        // the real text second also puts it back in the view.
        String text = tv.getText().toString();
        int singleHeight = measureTv(tv, "one line", tv_w);
        int measureHeight = measureTv(tv, text, tv_w);
        //当前高度大于单个宽度的高度
        return measureHeight > singleHeight;
    }


    public static int DipToPixels(Context context, int Dip) {
        float SCALE = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to nearest. For example, at density
        // 1.5, 20dp gives (int)(30.5) = 30 and 17dp gives (int)(26.0) = 26.
        return (int) (Dip * SCALE + 0.5f);
    }
}
