/*
 * A service with an empty constructor whose onBind returns null, so it can be started but not
 * bound.
 */
package com.norlenia.ubackup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class HeadlessSmsSendService extends Service {
    public HeadlessSmsSendService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
