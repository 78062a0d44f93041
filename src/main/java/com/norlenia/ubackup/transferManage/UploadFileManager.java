/*
 * Process-wide singleton holding upload bookkeeping. It keeps the in-progress and completed file
 * lists, persisted through SaveDate under "uploadingList" and "uploadingCompleteList". It also
 * keeps a file-name-to-progress string map loaded through SpTool under UPLOAD_PROGRESS, and an
 * in-memory list of files chosen for the next upload run. The constructor loads the persisted
 * state once, falling back to empty collections; the getters reload lazily if a field has become
 * null. Changes to the two file lists are written back immediately, but putUploadProgress only
 * updates memory; clearUploadData is the only method here that saves the progress map. Duplicate
 * checks compare file names, not paths.
 */
package com.norlenia.ubackup.transferManage;

import android.content.Context;
import android.text.TextUtils;

import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.download.downloadmanager.SpTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

public class UploadFileManager {

    public static final String UPLOADING_LIST = "UPLOADING_LIST";
    public static final String UPLOADING_MAPS = "UPLOADING_MAPS";
    public static final String UPLOAD_COMPLETE_MAPS = "UPLOAD_COMPLETE_MAPS";
    public static final String UPLOAD_PROGRESS = "UPLOAD_PROGRESS";

    /**
     * Holds the single instance so getInstance can publish it without locking.
     */
    private static final AtomicReference<UploadFileManager> INSTANCE = new AtomicReference<>();
    private Context mContext;
    private List<File> uploadingList = new ArrayList<>();//上传中文件列表
    private Map<String,String> uploadingProgress= new HashMap<>();//上传中文件进度
    private List<File> uploadingCompleteList=new ArrayList<>();//已完成文件列表
    private List<CloudFileInfo> downloadFileList = new ArrayList<>();//待下载文件
    private boolean isUploading = false;
    private List<File> shouldUploadFiles;//待上传文件列表

    private UploadFileManager(Context context) {
        // The context kept is whichever one the first successful getInstance call passed; later
        // callers' contexts are ignored.
        mContext = context;
        uploadingProgress = SpTool.getMap(mContext, UPLOAD_PROGRESS);
        if (uploadingProgress == null) {
            uploadingProgress = new HashMap<String,String>();
        }
        // If loading throws, the field keeps its initializer's empty list; a null return is caught
        // by the checks below.
        try {
            uploadingList=SaveDate.getData(context,"uploadingList",0);
            uploadingCompleteList=SaveDate.getData(context,"uploadingCompleteList",0);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        if(uploadingList==null){
            uploadingList=new ArrayList<File>();
        }
        if(uploadingCompleteList==null){
            uploadingCompleteList=new ArrayList<File>();
        }

        if (downloadFileList == null) {
            downloadFileList = new ArrayList<CloudFileInfo>();
        }

        // shouldUploadFiles has no initializer, so this keeps getShouldUploadFiles from returning
        // null before the first addShouldUploadFiles.
        if (shouldUploadFiles == null) {
            shouldUploadFiles = new ArrayList<>();
        }


    }

    /**
     * If two threads race, both may construct a manager, but only the compareAndSet winner is
     * returned to everyone; the loser's instance is discarded after its constructor has already
     * read storage.
     */
    public static UploadFileManager getInstance(Context context) {
        for (;;) {
            UploadFileManager manager = INSTANCE.get();
            if (manager != null) {
                return manager;
            }
            manager = new UploadFileManager(context);
            if (INSTANCE.compareAndSet(null, manager)) {
                return manager;
            }
        }
    }

    /**
     * In-memory flag only; it is not persisted and resets to false with a new process.
     */
    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * 设置上传任务
     *
     * @param data
     */
    public void setUploadInfos(List<File> data) {
        // Stores the caller's list by reference and persists it, so later changes the caller makes
        // to that list also change this one until it is replaced.
        this.uploadingList = data;
        SaveDate.setData(mContext,uploadingList,0,"uploadingList");
    }

    /**
     * 添加上传任务
     *
     * @param data
     */
    public void addUploadInfos(List<File> data) {
        // A null argument is a no-op, with nothing persisted.
        if(data!=null){
            uploadingList.addAll(data);
            // For each index i, scans from the end down to i+1 and removes entries with the same
            // name, so the earliest occurrence survives. For example, [a, b, a2] with a2 named
            // like a becomes [a, b].
            for(int i = 0; i< uploadingList.size()-1; i++){
                for (int j = uploadingList.size() -1; j>i; j--){
                    if(uploadingList.get(j).getName().equals( uploadingList.get(i).getName())){
                        uploadingList.remove(j);
                    }
                }
            }
            SaveDate.setData(mContext,uploadingList,0,"uploadingList");
        }
    }

    /**
     * 获取上传中的文件列表
     *
     * @return
     */
    public List<File> getUploadingList() {
        if (uploadingList != null) {

            // The same name-based pruning runs on read and mutates the held list, but this result
            // is not persisted.
            for(int i = 0; i< uploadingList.size()-1; i++){
                for (int j = uploadingList.size() -1; j>i; j--){
                    if(uploadingList.get(j).getName().equals( uploadingList.get(i).getName())){
                        uploadingList.remove(j);
                    }
                }
            }
        }

        // The list is null only after setUploadInfos(null); the empty list returned then is not
        // stored.
        return uploadingList != null ? uploadingList : new ArrayList<File>();
    }
    /**
     * 获取上传中的文件进度
     *
     * @return
     */
    public Map<String,String> getUploadProgress() {
        if(uploadingProgress==null){
            // Lazy reload for a map that became null; an absent stored map yields a fresh empty
            // one.
            uploadingProgress = SpTool.getMap(mContext, UPLOAD_PROGRESS);
            if (uploadingProgress == null) {
                uploadingProgress = new HashMap<String,String>();
            }
        }
        return uploadingProgress;
    }

    /**
     * 清空上传数据
     */
    public void clearUploadData() {

        // New objects are assigned instead of clearing the old ones, so lists or maps handed out
        // earlier keep their old contents.
        uploadingProgress = new HashMap<String, String>();
        uploadingCompleteList = new ArrayList<File>();
        uploadingList = new ArrayList<File>();
        shouldUploadFiles = new ArrayList<>();
        SpTool.putMap(mContext, UPLOAD_PROGRESS, uploadingProgress);
        SaveDate.setData(mContext,uploadingList,0,"uploadingList");
        SaveDate.setData(mContext,uploadingCompleteList,0,"uploadingCompleteList");
    }

    /**
     * 获取文件上传进度
     *
     * @param fileName
     * @return
     */
    public String getUploadProgress(String fileName) {
        // Returns null for an empty name, for a name with no entry, and for an empty stored value.
        String progress=null;
        if(TextUtils.isEmpty(fileName)){
            return progress;
        }
        // An empty in-memory map triggers a reload from storage, which replaces the map object
        // itself.
        if(uploadingProgress==null||uploadingProgress.size()==0){
             uploadingProgress = SpTool.getMap(mContext, UPLOAD_PROGRESS);
            if (uploadingProgress==null){
                return progress;
            }
        }
        // Values are stored as strings by putUploadProgress, so this returns the text form, e.g.
        // "-1" or "45".
        progress=TextUtils.isEmpty(uploadingProgress.get(fileName))?null:uploadingProgress.get(fileName).toString();
        return progress;
    }

    /**
     * 添加上传进度
     *
     * @param fileName
     * @param progress
     */
    public void putUploadProgress(String fileName, Integer progress) {
        /**
         *    0 未初始化
         *    -1 上传失败
         *    >0 上传中
         */
        getUploadProgress().put(fileName,progress.toString());
    }


    /**
     * Adds and persists without a duplicate check, so adding the same file twice lists it twice.
     */
    public void putUploadCompleteList(File file){
        getUploadCompleteList().add(file);
        SaveDate.setData(mContext,uploadingCompleteList,0,"uploadingCompleteList");
    }
    /**
     * Reloads from SaveDate only when the field is null, falling back to an empty list if loading
     * fails.
     */
    public List<File> getUploadCompleteList() {
        if(uploadingCompleteList==null){
            try {
                uploadingCompleteList=SaveDate.getData(mContext,"uploadingCompleteList",0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            if(uploadingCompleteList==null){
                uploadingCompleteList=new ArrayList<File>();
            }
        }
        return  uploadingCompleteList;
    }


    /**
     * 存入本地
     *
     * @param response
     * @param path
     * @return
     * @throws IOException
     */
    private File saveFile(Response response, String path) throws IOException {
        // Streams the response body in 2048-byte chunks. Close failures are swallowed, while read
        // and write failures propagate to the caller.
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        File file = new File(path);
        try {
            is = response.body().byteStream();
            // Opened in append mode, so an existing file at path is extended rather than
            // overwritten.
            fos = new FileOutputStream(file, true);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            return file;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 插入待下载文件列表
     * @param data1
     * @param data2
     * @return
     */
    public List<CloudFileInfo> insertDownloadList(List<CloudFileInfo> data1,List<CloudFileInfo> data2){
        // Mutates and returns data1. Every entry of data1 whose name matches any name in data2 is
        // removed, then data2 is appended, so data2's entries win and move to the end. For
        // example, data1 [x, y] and data2 [y2] give [x, y2]. Duplicates inside data2 are kept.
        for (int i=0;i<data2.size();i++){
            for (int j=data1.size()-1;j>=0;j--){
                if (data2.get(i).getFileName().equals(data1.get(j).getFileName())){
                    data1.remove(j);
                }
            }
        }
        data1.addAll(data2);
        return data1;
    }

    /**
     * 插入选中的待上传文件信息
     * @param data
     */
    public void addShouldUploadFiles(List<File> data) {
        // Replaces the pending list rather than appending to it, and builds new File objects from
        // absolute paths so later changes to the caller's list do not affect it.
        shouldUploadFiles = new ArrayList<>();
        for (File item : data) {
            shouldUploadFiles.add(new File(item.getAbsolutePath()));
        }
    }

    /**
     * 获取待上传文件列表
     * @return
     */
    public List<File> getShouldUploadFiles() {
        // Returns the live list, not a copy.
        return shouldUploadFiles;
    }
}
