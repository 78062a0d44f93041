package com.norlenia.utillib.mvp;

/**
 * @Description 主持层 P。
 */

public class BasePresenter {
}
