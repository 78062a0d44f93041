package com.norlenia.utillib.mvp;

/**
 * @Description 视图层 V。
 */

public interface IBaseView {
}
