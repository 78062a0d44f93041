/*
 * Splash screen that sets the e-ink mode, goes full screen, starts the recent-file search service
 * and records the first install time. After a delay of 2 s on pocket devices and 3 s on others,
 * the handler checks permission once a second until checkPermission() passes. It then starts the
 * document search service, opens DeliveryActivity and finishes. showPermissionDialog offers
 * Confirm, which stores shouldCheckPermission as false and restarts the 2 s wait, or Cancel, which
 * finishes the activity.
 */
package com.norlenia.ubackup.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.service.SearchDocementFileService;
import com.norlenia.ubackup.service.SearchRecentFileService;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

public class SplashActivity extends BaseActivity {
	private ImageView ivBg;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		ElinkDeviceUtils.setEinkModeGC();
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		ivBg = findViewById(R.id.iv_splash);
		if (AppUtils.isPocketDevice()) {
			ivBg.setImageDrawable(getResources().getDrawable(R.drawable.ic_splash_bg));
		}
		Intent intent = new Intent(this, SearchRecentFileService.class);
		startService(intent);
		// -1 stands for "not stored yet", so install_time is written only on the first launch and
		// kept after that.
		if (SharedPreferencesHelper.getSharedLong("install_time", -1) == -1) {
			SharedPreferencesHelper.setSharedLong("install_time", System.currentTimeMillis());
		}
		if (AppUtils.isPocketDevice()) {
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			handler.sendEmptyMessageDelayed(0, 3000);

		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the check fails, the same empty message is posted again every 1000 ms, so the
			// splash waits until permission is granted.
			if (checkPermission()) {
				Intent intent = new Intent(getApplicationContext(), SearchDocementFileService.class);
				startService(intent);
				startActivity(new Intent(SplashActivity.this, DeliveryActivity.class));
				finish();
			} else {
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Drops the pending retry so the handler cannot start services or DeliveryActivity after
		// the splash is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void showPermissionDialog() {
		final Dialog dialog = new Dialog(SplashActivity.this, R.style.BottomDialog);
		dialog.setCancelable(false);
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_permission2, null);
		TextView tvSure = mView.findViewById(R.id.tv_sure);
		TextView tvCancel = mView.findViewById(R.id.tv_cancel);
		dialog.setContentView(mView);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming starts the permission polling again after 2 s.
				handler.sendEmptyMessageDelayed(0, 2000);
				SharedPreferencesHelper.setSharedBoolean("shouldCheckPermission", false);
				dialog.dismiss();
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
