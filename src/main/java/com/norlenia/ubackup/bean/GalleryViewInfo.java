/*
 * A parcelable picture entry for the preview library. writeToParcel writes the url and then the
 * bounds, and the Parcel constructor reads them back in the same order, so the two must change
 * together. The bounds are set after construction.
 */
package com.norlenia.ubackup.bean;

import android.graphics.Rect;
import android.os.Parcel;

import com.previewlibrary.enitity.IThumbViewInfo;

/**
 * One picture for the preview screen: its path (or Uri string) and the screen bounds of its
 * thumbnail.
 */
public class GalleryViewInfo implements IThumbViewInfo {
    private String url;
    /**
     * Null until setBounds is called; writeParcelable and readParcelable carry a null value
     * through unchanged.
     */
    private Rect mBounds;

    public GalleryViewInfo(String url) {
        this.url = url;
    }

    protected GalleryViewInfo(Parcel in) {
        url = in.readString();
        mBounds = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Rect getBounds() {
        return mBounds;
    }

    /**
     * Takes the caller's Rect by reference, so later changes to that Rect also change these
     * bounds.
     */
    public void setBounds(Rect bounds) {
        mBounds = bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(mBounds, flags);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<GalleryViewInfo> CREATOR = new Creator<GalleryViewInfo>() {
        @Override
        public GalleryViewInfo createFromParcel(Parcel source) {
            return new GalleryViewInfo(source);
        }

        @Override
        public GalleryViewInfo[] newArray(int size) {
            return new GalleryViewInfo[size];
        }
    };
}
