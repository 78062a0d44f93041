package com.norlenia.smslibs.strategy;

/**
 * vivo短信备份，与通用策略相同。
 */
public class VivoBackupStrategy extends BackupCommonStrategy {
}
