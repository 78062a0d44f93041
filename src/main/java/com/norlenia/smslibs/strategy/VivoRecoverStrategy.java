package com.norlenia.smslibs.strategy;

/**
 * vivo短信恢复，与通用策略相同。
 */
public class VivoRecoverStrategy extends RecoverCommonStrategy {
}
