/*
 * Supplies the model side of the destination contract; each of its three operations returns
 * without doing anything with its arguments.
 */
package com.norlenia.ubackup.modules.destination;

import io.reactivex.Observer;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

public class DestinationModel implements DestinationContract.IModel {


    @Override
    public void transferFilesToLocal(List<File> files, String sourcePath, String targetPath) {

    }

    @Override
    public void updateFilesToCloud(List<File> files) {

    }

    @Override
    public void downloadFilesFromCloud(String urls, Observer<ResponseBody> observer) {

    }
}
