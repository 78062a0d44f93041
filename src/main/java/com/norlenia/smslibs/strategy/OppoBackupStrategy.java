package com.norlenia.smslibs.strategy;

/**
 * OPPO短信备份，与通用策略相同。
 */
public class OppoBackupStrategy extends BackupCommonStrategy {
}
