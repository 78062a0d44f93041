package com.norlenia.smslibs.strategy;

/**
 * 小米短信备份，与通用策略相同。
 */
public class XiaoMiBackupStrategy extends BackupCommonStrategy {
}
