package com.norlenia.smslibs.strategy;

/**
 * 华为短信备份，与通用策略相同。
 */
public class HuaWeiBackupStrategy extends BackupCommonStrategy {
}
