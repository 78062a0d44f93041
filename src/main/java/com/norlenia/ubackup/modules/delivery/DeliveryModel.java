/*
 * Lists a directory's direct entries on an io thread and delivers them to the caller's consumer on
 * the main thread. Once 16 entries are collected, that prefix is emitted early and the complete
 * list follows, so the consumer may be called once or twice per request.
 */
package com.norlenia.ubackup.modules.delivery;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeliveryModel implements DeliveryContract.IModel {

  @Override
  public void getFileList(String currentPath, Consumer<List<File>> subscriber) {
    Observable<List<File>> observable = Observable.create(new ObservableOnSubscribe<List<File>>() {
      @Override
      public void subscribe(ObservableEmitter<List<File>> emitter) throws Exception {
        File currentPathFile = new File(currentPath);
        if (currentPathFile.exists() && currentPathFile.isDirectory()) {
          List<File> fileList = new ArrayList<>();
          // 这里优化分段读取数据。不阻塞UI线程
          for (int i = 0; i < currentPathFile.listFiles().length; i++) {
            // A directory with 15 or fewer entries gets one emission. With 20 entries the consumer
            // sees 16 then 20, and with exactly 16 it sees two lists of 16. listFiles is read
            // again on every pass, and a missing path or a plain file emits nothing.
            fileList.add(currentPathFile.listFiles()[i]);
            // After 16 entries the partial list is emitted, then the full list. The partial emission
            // is a copy, so later additions do not touch it.
            if (i == 15) {
              emitter.onNext(new ArrayList<>(fileList));
            }
          }
          emitter.onNext(fileList);
        }
      }
    });
    // Only an onNext consumer is given, and the source never calls onComplete.
    observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber);
  }
}
