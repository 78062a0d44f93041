/*
 * Describes a picture bucket by name, item count and one picture path; instances match by name and
 * sort by count.
 */
package com.norlenia.ubackup.bean;

import android.support.annotation.NonNull;

public class BucketInfo implements Comparable{
    private String bucketName;
    public int total;
    private String picture;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Equality rests on bucketName alone, so two buckets with the same name but different totals
     * are equal and List.contains or remove matches by name; obj must be a BucketInfo and this
     * name non-null.
     */
    @Override
    public boolean equals(Object obj)
    {
        String objName = ((BucketInfo) obj).bucketName;
        if(this.bucketName.equals(objName))
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "BucketInfo{" +
                "bucketName='" + bucketName + '\'' +
                ", total=" + total +
                ", picture='" + picture + '\'' +
                '}';
    }

    /**
     * Ascending by total: totals 3 and 10 give 3 - 10 = -7, so the smaller bucket sorts first.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return total - ((BucketInfo)o).total;
    }
}
