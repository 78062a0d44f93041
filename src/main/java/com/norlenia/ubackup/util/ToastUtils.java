/*
 * Shows toasts from any thread by posting to the UI thread and reusing one shared Toast. A new
 * message replaces the one on screen instead of queueing behind it.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private static Toast mToast = null;

	/**
	 * 显示一个Toast,在UI线程或者非UI线程
	 * 
	 * @param resouceId
	 */
	public static void showToast(int resouceId) {
		showToast(AppUtils.getString(resouceId));
	}

	/**
	 * 显示一个Toast,在UI线程或者非UI线程
	 * 
	 * @param text
	 */
	public static void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public static void showToast(String text, int duration) {
		showToast(AppUtils.getContext(), text, duration);
	}

	public static void showToast(final Context context, final String text, final int duration) {
		AppUtils.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				// The shared Toast keeps the context from the first call, and later calls only
				// change its text and duration.
				if (mToast == null) {
					mToast = Toast.makeText(context, text, duration);
				} else {
					mToast.setText(text);
					mToast.setDuration(duration);
				}
				mToast.show();
			}
		});
	}
}
