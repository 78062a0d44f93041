// Stand-in for the ImagePreview library's (com.previewlibrary) IThumbViewInfo entity interface.
package com.previewlibrary.enitity;

import android.graphics.Rect;
import android.os.Parcelable;

/** One picture of the preview: its path or Uri string and the on-screen bounds of its thumbnail. */
public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    Rect getBounds();
}
