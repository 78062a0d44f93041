/*
 * Holder of the minimal view and presenter callback interfaces for an MVP pairing.
 */
package com.norlenia.utillib;

public class BaseContract {

    public interface BaseView {
        void showError();
        void complete();
    }

    public interface BasePresenter<T> {
        void attachView(T view);
        void detachView();
    }
}
