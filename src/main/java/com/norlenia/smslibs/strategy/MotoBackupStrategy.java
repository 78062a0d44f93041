package com.norlenia.smslibs.strategy;

/**
 * 摩托罗拉短信备份，与通用策略相同。
 */
public class MotoBackupStrategy extends BackupCommonStrategy {
}
