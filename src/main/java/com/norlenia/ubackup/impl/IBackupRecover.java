/*
 * One backup or restore job that callers start, poll for progress and cancel.
 */
package com.norlenia.ubackup.impl;

public interface IBackupRecover {

    void start();

    int getProgress();

    void cancel();
}
