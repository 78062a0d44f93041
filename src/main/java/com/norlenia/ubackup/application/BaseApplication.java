/*
 * Sets up app-wide state when the process starts: device details, the preferences context, a
 * suggested storage path, a registry of live activities, an image-preview loader, and a
 * main-thread Handler and thread id. It then listens for screen changes. On each screen-off it
 * works out the gap since the last recorded backup; if auto backup is on, the gap is positive, and
 * the device is charging above 60% battery, it starts AutoBackupService. A receiver, registered
 * before the first start, records the success time when the action_auto_backup broadcast arrives
 * and stops the service. Static getters hand out the context, handler and thread id.
 */
package com.norlenia.ubackup.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

import com.previewlibrary.ZoomMediaLoader;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.DeviceInfo;
import com.norlenia.ubackup.service.AutoBackupService;
import com.norlenia.ubackup.service.ScreenListener;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.GlideImageLoader;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BaseApplication extends Application {
    private static final String TAG = "ZsBackup.BaseA";
    /**
     * Filled in onCreate with the brand, model and system version.
     */
    public static DeviceInfo deviceInfo = null;
    /**
     * Set in onCreate; the static getters return null before that.
     */
    private static Context applicationContext;
    public static List<File> mRecentFileList;
    public static List<File> mRecentOtherFileList;

    private ScreenListener listener;
    /**
     * Taken with Process.myTid in onCreate, which runs on the main thread.
     */
    protected static int mainThreadId;
    /**
     * 持有Activity的集合
     */
    private static List<Activity> activityList;

    protected static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme);
        LogUtil.setDebug(true);
        applicationContext = getApplicationContext();
        showSystemParameter();
        SharedPreferencesHelper.setContext(BaseApplication.this);
        // Battery state is read here and again at each screen-off, for the check there.
        getBattery();
        DeviceUtils.getSuggestStoragePath(applicationContext);
        inifActivityLife();
        ZoomMediaLoader.getInstance().init(new GlideImageLoader());
        // A Handler built here binds to the main thread's looper, since onCreate runs there.
        handler = new Handler();
        mainThreadId = android.os.Process.myTid();
        // Must follow SharedPreferencesHelper.setContext, because the screen-off callback reads
        // preferences and the receiver writes them.
        startAutoBackupService();
    }


    private void inifActivityLife() {
        // The synchronized wrapper makes each single add or remove atomic.
        activityList = Collections.synchronizedList(new ArrayList<Activity>());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }
        });
    }

    /**
     * 退出应用时调用该方法
     * 遍历所有Activity并finish
     */
    public static void exit() {
        // Removing through the iterator lets the loop change the list without a
        // ConcurrentModificationException. finish does not destroy the activity at once, so its
        // later onActivityDestroyed call tries the removal again and finds nothing.
        for (Iterator iterator = activityList.iterator(); iterator.hasNext(); ) {
            Activity activity = (Activity) iterator.next();
            activity.finish();
            iterator.remove();
        }
        activityList.clear();
    }

    /**
     * Gates the screen-off backup check together with the gap.
     */
    private static boolean isSwitchAutoBackup = true;
    /**
     * Keeps initIntentFilter from registering mReceiver twice, which would deliver each broadcast
     * twice.
     */
    private boolean isReceiverRegistered = false;
    protected void initIntentFilter() {
        if (isReceiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_auto_backup");
        registerReceiver(mReceiver, intentFilter);
        isReceiverRegistered = true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "action = " + action);
            if ("action_auto_backup".equals(action)) {
                // Recording this time makes the next screen-off measure its gap from this backup;
                // the type flag is stored as true.
                SharedPreferencesHelper.setSharedLong("SharedPreferences_backup_success_time", DateTimeUtil.currentDateParserLong());
                SharedPreferencesHelper.setSharedBoolean("SharedPreferences_backup_success_type", true);
                Intent intent1 = new Intent(applicationContext, AutoBackupService.class);
                stopService(intent1);
            }
        }
    };

    /**
     * State shared by the screen callbacks; isCharging and batteryPct are rewritten by each
     * getBattery call.
     */
    private static int gapCount = 0;
    private static boolean isScreen = true;
    private static boolean isCharging = false;
    private static float batteryPct = 0.0f;

    /**
     * Only registers the screen callbacks; the service itself starts from onScreenOff once its
     * checks pass.
     */
    private void startAutoBackupService() {
        listener = new ScreenListener(this);
        listener.register(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                isScreen = true;
                LogUtil.i(TAG, "BaseApplication --> onScreenOn--> ");
            }

            @Override
            public void onScreenOff() {
                isScreen = false;
                // 0 when no successful backup has been stored yet.
                long lastDate = SharedPreferencesHelper.getSharedLong("SharedPreferences_backup_success_time", 0L);
                // Today's date goes through a string round trip before it is compared with the
                // last backup date.
                gapCount = DateTimeUtil.getGapCount(DateTimeUtil.formatDate(lastDate),
                        DateTimeUtil.StrToDate(DateTimeUtil.dateToStr(new Date())));
                LogUtil.i(TAG, "gapCount = " + gapCount);
                //锁屏时自动备份需同时满足以下条件：
                //1、已开启自动备份且距上次备份有间隔
                //2、插入充电
                //3、手机电量高于60%
                if (isSwitchAutoBackup && gapCount > 0) {
                    getBattery();
                    // batteryPct is a fraction from 0 to 1, compared as a fraction: 0.6f * 100
                    // is a little above 60 in float, which would let exactly 60% pass.
                    if (isCharging && batteryPct > 0.6f) {
                        Intent intent = new Intent(applicationContext, AutoBackupService.class);
                        // Registered just before the service starts so that its completion
                        // broadcast is received. Later screen-offs keep the existing registration.
                        initIntentFilter();
                        startService(intent);
                    }
                }
                LogUtil.i(TAG, "BaseApplication --> onScreenOff--> ");
            }

            @Override
            public void onUserPresent() {
                isScreen = true;
                //屏幕解锁
                LogUtil.i(TAG, "BaseApplication --> onUserPresent--> ");
            }
        });
    }

    /**
     * Reads the charge status and level from the last ACTION_BATTERY_CHANGED broadcast.
     */
    private void getBattery() {
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, registerReceiver registers nothing and only returns the sticky
        // battery intent.
        Intent batteryStatus = registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts the same as charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        LogUtil.i(TAG, "isCharging = " + isCharging);

        // Get the battery level and scale to compute a percentage
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast keeps the fraction; a level of 75 with a scale of 100 gives 0.75.
        batteryPct = level / (float) scale;
        LogUtil.i(TAG, "level = " + level + ",scale= " + scale + ",batteryPct = " + batteryPct);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns the same context as getContext.
     */
    public static Context getAppContext() {
        return applicationContext;
    }

    /**
     * Fills deviceInfo and logs the brand, model, version and language; nothing is shown on
     * screen.
     */
    private void showSystemParameter() {
        deviceInfo = new DeviceInfo();
        //手机厂商
        deviceInfo.setDeviceBrand(SystemUtil.getDeviceBrand());
        //手机型号
        deviceInfo.setSystemModel(SystemUtil.getSystemModel());
        //Android系统版本号
        deviceInfo.setSystemVersion(SystemUtil.getSystemVersion());
        // This local TAG hides the class TAG for the log lines below.
        String TAG = "系统参数：";
        LogUtil.e(TAG, "手机厂商：" + SystemUtil.getDeviceBrand());
        LogUtil.e(TAG, "手机型号：" + SystemUtil.getSystemModel());
        LogUtil.e(TAG, "Android系统版本号：" + SystemUtil.getSystemVersion());
        //手机当前系统语言
        LogUtil.e(TAG, "手机当前系统语言：" + SystemUtil.getSystemLanguage());
    }

    public static Context getContext() {
        return applicationContext;
    }

    /**
     * Null until onCreate creates it.
     */
    public static Handler getHandler() {
        return handler;
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }
}
