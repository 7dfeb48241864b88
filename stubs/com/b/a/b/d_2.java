// Stand-in for the image loader (obfuscated name), handed on to Universal Image Loader's ImageLoader.
package com.b.a.b;

import android.widget.ImageView;

import com.b.a.b.f.c;
import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /** Sets the configuration; a later call is ignored by the loader. */
    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    /** Loads the image at uri and hands it to the listener. */
    public void a(String uri, c listener) {
        ImageLoader.getInstance().loadImage(uri, listener);
    }

    /** Loads the image at uri into the view. */
    public void a(String uri, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, view, options.options);
    }
}
