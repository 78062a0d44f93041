/*
 * Empty interface with no methods for the model layer.
 */
package com.norlenia.utillib.mvp;

public interface IBaseModel {

}
