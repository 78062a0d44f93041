// Stand-in for the ImagePreview library's (com.previewlibrary) MySimpleTarget load callback.
package com.previewlibrary.loader;

/** Tells the preview page whether its picture has loaded. */
public interface MySimpleTarget {
    void onResourceReady();

    void onLoadFailed();
}
