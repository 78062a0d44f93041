package com.norlenia.smslibs.strategy;

/**
 * 荣耀短信备份，与通用策略相同。
 */
public class HonerBackupStrategy extends BackupCommonStrategy {
}
