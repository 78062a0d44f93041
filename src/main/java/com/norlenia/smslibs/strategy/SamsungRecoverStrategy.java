package com.norlenia.smslibs.strategy;

/**
 * 三星短信恢复，与通用策略相同。
 */
public class SamsungRecoverStrategy extends RecoverCommonStrategy {
}
