/*
 * Groups the view, presenter and model interfaces for the destination screen. The view receives
 * progress and upload-result callbacks. The presenter's download takes no arguments, while the
 * model's download takes a URL string and an RxJava Observer of OkHttp ResponseBody.
 */
package com.norlenia.ubackup.modules.destination;

import com.norlenia.utillib.BaseContract;
import com.norlenia.utillib.mvp.IBaseModel;

import io.reactivex.Observer;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

public class DestinationContract extends BaseContract {
    public interface IModel extends IBaseModel{
        void transferFilesToLocal(List<File> files, String sourcePath, String targetPath);
        void updateFilesToCloud(List<File> files);
        void downloadFilesFromCloud(String urls, Observer<ResponseBody> observer);
    }

    public interface IPresenter{
        void transferFilesToLocal(List<File> files, String sourcePath, String targetPath);
        void updateFilesToCloud(List<File> files);
        void downloadFilesFromCloud();
    }

    public interface IView{
        void showProgressDialog();
        void setProgressPercent(int progress);
        void hideProgressDialog();
        void uploadFilesResponse(String response);
    }
}
