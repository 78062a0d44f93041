// Stand-in for the ImagePreview library's (com.previewlibrary) IZoomMediaLoader image loader interface.
package com.previewlibrary.loader;

import android.content.Context;
import android.widget.ImageView;

/** Loads one picture (file path or Uri string) into the preview page's ImageView. */
public interface IZoomMediaLoader {
    void displayImage(Context context, String path, ImageView imageView, MySimpleTarget target);
}
