// Stand-in for the image loader's display options (obfuscated name), handed on to Universal Image Loader's DisplayImageOptions.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /** Builder of the options. */
    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** Keeps loaded images in memory. */
        public a a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        /** Keeps loaded images on disk. */
        public a b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        /** Turns images by their EXIF orientation. */
        public a c(boolean considerExif) {
            builder.considerExifParams(considerExif);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
