package com.norlenia.smslibs.strategy;

/**
 * 一加短信备份，与通用策略相同。
 */
public class OnePlusBackupStrategy extends BackupCommonStrategy {
}
