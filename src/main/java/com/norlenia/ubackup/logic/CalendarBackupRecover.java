/*
 * Implements the job contract with no work of its own: start and cancel do nothing and getProgress
 * always reports 0. It keeps the context and ApplicationBean it was constructed with.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;
import android.content.ServiceConnection;

import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.impl.IBackupRecover;

public class CalendarBackupRecover implements IBackupRecover {

    private final ApplicationBean applicationBean;
    private ServiceConnection serviceConnection;
    private Context context;

    public CalendarBackupRecover(Context context, ApplicationBean applicationBean) {
        this.context = context;
        this.applicationBean = applicationBean;
    }

    @Override
    public void start() {

    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public void cancel() {

    }
}
