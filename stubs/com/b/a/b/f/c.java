// Stand-in for the image loader's loading listener (obfuscated name), over Universal Image Loader's SimpleImageLoadingListener.
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.b.a.b.a.b;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class c extends SimpleImageLoadingListener {
    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, new b(failReason));
    }

    /** The image loaded. */
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    /** The image failed to load. */
    public void a(String imageUri, View view, b failReason) {
    }
}
