/*
 * Reads the external MediaStore images table, keeping only rows whose MIME type matches image/%,
 * and turns them into PictureInfo or BucketInfo objects. getInstance hands out one shared
 * instance. getAllPictures, getAllBuckets and getPictureByBucket query afresh on every call.
 * getPictureByTime and getDateList instead build a date grouping of the camera album pictures on
 * first use and return the cached result afterwards. A null cursor yields an empty list, and every
 * non-null cursor is closed after reading.
 */
package com.norlenia.ubackup.modules.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.norlenia.ubackup.bean.BucketInfo;
import com.norlenia.ubackup.bean.PictureInfo;
import com.norlenia.ubackup.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PictureManager {
    private static PictureManager INSTANCE = null;
    private final String[] PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
    private final String[] BUCKETS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
    /**
     * LIKE pattern where % matches any subtype, so both image/jpeg and image/png rows qualify.
     */
    private static final String imageType = "image/%";

    private Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private List<PictureInfo> mPictureList = new ArrayList<>();
    /**
     * Dates in order of first appearance, built together with map by sortPictureByTime. Stays null
     * until first requested and is never rebuilt afterwards.
     */
    List<String> dateList;
    /**
     * Groups camera pictures by the date string DateTimeUtil.stampToDate gives for each picture's
     * last-modified stamp.
     */
    Map<String, List<PictureInfo>> map;


    private PictureManager() {

    }

    public static PictureManager getInstance() {
        if (INSTANCE == null) {
            synchronized (PictureManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PictureManager();
                }
            }
        }
        return INSTANCE;
    }

    public List<PictureInfo> getAllPictures(Context context) {
        List<PictureInfo> temp = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(uri,
                PROJECTION, MediaStore.Images.Media.MIME_TYPE + " LIKE ?",
                new String[]{imageType}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PictureInfo pictureInfo = new PictureInfo();
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                pictureInfo.setPath(path);
                pictureInfo.setBucketName(bucket);
                pictureInfo.setFile(new File(path));

                temp.add(pictureInfo);
            }
            cursor.close();
        }
        return temp;
    }

    /**
     * Makes one BucketInfo per album name. The first row seen sets the cover path and total 1, and
     * each later row only increments total. Example: rows A/1.jpg, B/2.jpg, A/3.jpg give A with
     * total 2 and cover 1.jpg, and B with total 1.
     */
    public List<BucketInfo> getAllBuckets(Context context) {

        Map<String, BucketInfo> tempMap = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(uri,
                BUCKETS, MediaStore.Images.Media.MIME_TYPE + " LIKE ?",
                new String[] {imageType}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                BucketInfo bucketInfo;

                if (tempMap.containsKey(bucket)) {
                    bucketInfo = tempMap.get(bucket);
                    bucketInfo.total++;
                } else {
                    bucketInfo = new BucketInfo();
                    bucketInfo.setBucketName(bucket);
                    bucketInfo.setPicture(path);
                    bucketInfo.total = 1;
                }

                // Needed for new albums; for an existing one it stores the same object again.
                tempMap.put(bucket, bucketInfo);

            }
            cursor.close();
        }

        return getRealBucketList(tempMap);
    }


    /**
     * Copies the map values into a list and reverses it. HashMap iteration order is not defined,
     * so album order is not tied to query order.
     */
    private List<BucketInfo> getRealBucketList(Map<String, BucketInfo> tempMap) {
        Iterator iterator = tempMap.values().iterator();
        List<BucketInfo> temp = new ArrayList<>();

        if (iterator != null) {
            while (iterator.hasNext()) {
                BucketInfo value = (BucketInfo) iterator.next();
                temp.add(value);
            }
        }
        Collections.reverse(temp);
        return temp;
    }

    public List<PictureInfo> getPictureByBucket(Context context, String bucketName) {
        List<PictureInfo> temp = new ArrayList<>();
        // Two placeholders: the MIME pattern and the exact album name, so the name must match case
        // and spelling. With no sort order, rows arrive in the provider's default order.
        Cursor cursor = context.getContentResolver().query(uri,
                PROJECTION, MediaStore.Images.ImageColumns.MIME_TYPE + " LIKE ?" + " and " +
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{imageType, bucketName}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PictureInfo pictureInfo = new PictureInfo();
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                pictureInfo.setPath(path);
                pictureInfo.setBucketName(bucket);
                pictureInfo.setFile(new File(path));

                temp.add(pictureInfo);
            }
            cursor.close();
        }
        return temp;
    }

    /**
     * Joins two album names into one list, with pictures from the first name ahead of those from
     * the second.
     */
    public List<PictureInfo> getCameraPictures(Context context) {
        List<PictureInfo> temp = new ArrayList<>();
        temp.addAll(getPictureByBucket(context, "相机"));
        temp.addAll(getPictureByBucket(context, "Camera"));
        return temp;
    }

    /**
     * Synchronized on the instance like getDateList. The first caller builds both caches once, and
     * later callers get the same map object.
     */
    public synchronized Map<String, List<PictureInfo>> getPictureByTime(Context context) {
        if (map == null) {
            sortPictureByTime(context);
        }
        return map;
    }

    public synchronized List<String> getDateList(Context context) {
        if (dateList == null) {
            sortPictureByTime(context);
        }
        return dateList;
    }

    private void sortPictureByTime(Context context) {
        // Both caches are replaced together, so whichever getter runs first fills both, and the
        // other getter's null check then passes.
        dateList = new ArrayList<>();
        map = new HashMap<>();
        List<PictureInfo> allPicture = getCameraPictures(context);
        // Grouping follows the reversed list. Example: reversed dates D1, D1, D2, D1 give dateList
        // [D1, D2], with D1 mapped to three pictures and D2 to one.
        Collections.reverse(allPicture);
        for (int i = 0; i < allPicture.size(); i++) {
            List<PictureInfo> temp;
            String date = DateTimeUtil.stampToDate(allPicture.get(i).getLastModify());
            if (map.containsKey(date)) {
                temp = map.get(date);
            } else {
                temp = new ArrayList<>();
                dateList.add(date);
            }
            temp.add(allPicture.get(i));
            map.put(date, temp);
        }
    }
}
