package com.norlenia.smslibs.strategy;

/**
 * 小米短信恢复，与通用策略相同。
 */
public class XiaoMiRecoverStrategy extends RecoverCommonStrategy {
}
