package com.norlenia.ubackup.modules.delivery;

import com.norlenia.utillib.BaseContract;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

/**
 * Groups the presenter, view and model roles for the delivery file screens.
 */
public class DeliveryContract extends BaseContract {
  /**
   * @desc 用于实现 Delivery 功能整个过程中一些简单的交互操作<p></p> c => controller to user 用户到View层<p></p> s => system to controller 系统到
   * View层的<p></p> 负责获取数据、处理数据和系统接口调用等该功能的具体实现
   */

  public interface IPresenter {

    void getFileList(String currentPath);
  }

  /**
   * @desc 由于用户或者系统触发View层在UI上面的响应事件<p></p> U => user action UI到Model层<p></p> S => system action system到
   * Model层的<p></p> P => presenter 具体的业务实现的<p></p> c => controller to user 用户到View层<p></p> s => system to controller 系统到
   * View层的<p></p> S => system or U => user 系统或者用户到Model层<p></p> View层二者兼备三种情况都可以选择c、s、P用于指定相对
   */

  public interface IView {

    /**
     * Shows a filtered list without changing the list returned by getCurrentFileList.
     */
    void updateFileListByFilter(List<File> fileList);

    List<File> getCurrentFileList();

    boolean selectedAll();

    void deliveryFiles();

    void setEditStatus(int editStatus);

    void onBackPressed();

    void updateFileList(List<File> fileList);
  }

  public interface IModel {
    /**
     * DeliveryModel may call the subscriber more than once for one path, each time with the list
     * read so far.
     */
    void getFileList(String currentPath, Consumer<List<File>> subscriber);
  }
}
