package com.norlenia.smslibs.strategy;

/**
 * 三星短信备份，与通用策略相同。
 */
public class SamsungBackupStrategy extends BackupCommonStrategy {
}
