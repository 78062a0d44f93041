/*
 * Connects the view to DeliveryModel: getFileList starts the model's background listing and passes
 * each list the model emits on the main thread to the view's updateFileList, so the view may be
 * updated twice per call.
 */
package com.norlenia.ubackup.modules.delivery;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

public class DeliveryPresenter implements DeliveryContract.IPresenter {

  private DeliveryContract.IView IView;
  private DeliveryModel IModel;

  public DeliveryPresenter(DeliveryContract.IView IView) {
    this.IView = IView;
    this.IModel = new DeliveryModel();
  }

  @Override
  public void getFileList(String currentPath) {
    IModel.getFileList(currentPath, new Consumer<List<File>>() {
      @Override
      public void accept(List<File> fileList) throws Exception {
        IView.updateFileList(fileList);
      }
    });
  }
}
