/*
 * Adapts Glide to the preview library's IZoomMediaLoader. Each displayImage call loads the path
 * into the given ImageView and forwards failure or success to the library's MySimpleTarget, so the
 * preview screen can react to the outcome.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

/**
 * 图片预览界面的加载器(Glide)
 */
public class GlideImageLoader implements IZoomMediaLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView, final MySimpleTarget simpleTarget) {
        Glide.with(context)
                .load(path)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        simpleTarget.onLoadFailed();
                        // Returning false lets Glide go on as usual, so the target still applies
                        // its own error handling after this callback.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        simpleTarget.onResourceReady();
                        // Returning false leaves Glide to put the drawable into the ImageView; the
                        // callback only signals readiness.
                        return false;
                    }
                })
                .into(imageView);
    }
}
