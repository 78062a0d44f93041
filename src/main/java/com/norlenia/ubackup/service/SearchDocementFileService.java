/*
 * Scans device storage on a background thread for book files, matched by txt, epub and mobi
 * suffixes, whenever the service is started. The found list is saved through SaveDate under
 * "books". The isSearching flag makes start requests that arrive during a scan do nothing. The
 * shared file_lists field collects hits from primary external storage and, when an external SD
 * exists, from the suggested storage path. The service stops itself once the list is saved.
 */
package com.norlenia.ubackup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.modules.delivery.GetListCallBack;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchDocementFileService extends Service {
	
	private static String TAG = "searchDocementFileService";

	public Context context;
	
	// 是否正在做搜索操作
	private boolean isSearching = false;

	public SearchDocementFileService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		context = this.getApplicationContext();
	}

	// 文件集合
	List<File> file_lists = new ArrayList<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if (!isSearching) {
			isSearching = true;
			if (file_lists.size() != 0) {
				file_lists.clear();
			}
			// Created on the thread that calls onStartCommand, which is the main thread, so the
			// scan callbacks post their messages to that thread's queue.
			final Handler mHandler = new Handler();
			new Thread(new Runnable() {
						@Override
						public void run() {
							List<File> mList=searchDocument(mHandler, context);
							SaveDate.setData(context,mList, 1, "books");
							SearchDocementFileService.this.stopSelf();
							isSearching = false;
						}
					}).start();
		}
		// Returns the default start mode whether or not a new scan was started.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
	}

	/**
	 * Scans external storage first, then the suggested storage path if an external SD is present.
	 * Both scans add to file_lists, so the returned list holds hits from both roots.
	 */
	public List<File> searchDocument(final Handler handler, Context context) {
		List<File> mFiles;
		// Both cases are listed because endsWith is case sensitive; a name like Book.Txt matches
		// none of them.
		String[] endNamed = {"txt","TXT" ,"epub", "EPUB", "mobi", "MOBI"};
		String SDpath = Environment.getExternalStorageDirectory().toString();
		mFiles = getAllFiles(SDpath, endNamed, new GetListCallBack<File>() {
			@Override
			public void onSuccess(List<File> list) {
				Message message = new Message();
				message.what = 1;
				message.obj = list;
				handler.sendMessage(message);
			}

			@Override
			public void onFailed(String msg) {
				handler.sendEmptyMessage(0);
			}
		});

		boolean isHasSD = DeviceUtils.isExistExternalSd(context);
		if (isHasSD) {
			String SDroot_path = DeviceUtils.getSuggestStoragePath(context);
			mFiles = getAllFiles(SDroot_path, endNamed, new GetListCallBack<File>() {
				@Override
				public void onSuccess(List<File> list) {
					Message message = new Message();
					message.what = 1;
					message.obj = list;
					handler.sendMessage(message);
				}

				@Override
				public void onFailed(String msg) {
					handler.sendEmptyMessage(0);
				}
			});
		}
		return mFiles;
	}

	/**
	 * Walks filePath depth first. Each call, including the recursive ones, reports the whole
	 * shared list through onSuccess at its end, so the callback fires once per visited folder. If
	 * listing throws, onFailed gets the message and onSuccess still follows with the hits
	 * collected so far.
	 */
	public List<File> getAllFiles(String filePath, String[] endName, GetListCallBack<File> callBack) {
		try {
			File root = new File(filePath);
			File[] files = root.listFiles();
			// listFiles returns null for an unreadable path or a non-folder; such a path is
			// skipped without calling onFailed.
			if (files != null) {
				for (File f : files) {
					// Skips hidden entries and any name containing these words, folders included;
					// for example, a folder named Catalog is skipped because it contains "log".
					if (f.getName().startsWith(".") || f.getName().contains("Log")
							|| f.getName().contains("NoteBook") || f.getName().contains("Music")
							|| f.getName().contains("Pictures") || f.getName().contains("DCIM")
							|| f.getName().contains("log")) {
						continue;
					}
					if (f.isDirectory())
						getAllFiles(f.getAbsolutePath(), endName, callBack);
					else {
						nameNormal:
						for (int i = 0; i < endName.length; i++) {
							if (f.getName().endsWith(endName[i])) {
								String fPath = f.getAbsolutePath();
								// Keeps a file larger than 51,200 bytes (50 * 1024), or a file of
								// any size whose path contains /Books/. A 20 KB notes.txt in
								// Download is dropped, while the same file under Books is kept.
								if (f.length() > 50 * 1024 || fPath.contains("/Books/")) {
									File entity = new File(fPath);
									file_lists.add(entity);
								}
								// Stops at the first matching suffix, so a file is added at most
								// once per visit.
								break nameNormal;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			callBack.onFailed(e.toString());
		}
		callBack.onSuccess(file_lists);
		return file_lists;
	}

}
