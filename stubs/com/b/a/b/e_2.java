// Stand-in for the image loader's configuration (obfuscated name), handed on to Universal Image Loader's ImageLoaderConfiguration.
package com.b.a.b;

import android.content.Context;

import com.b.a.b.a.g;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {
    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Builder of the configuration. */
    public static class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** Priority of the loading threads. */
        public a a(int threadPriority) {
            builder.threadPriority(threadPriority);
            return this;
        }

        /** Keeps one size of each image in the memory cache. */
        public a a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** Names the disk cache files. */
        public a a(com.b.a.a.a.b.c fileNameGenerator) {
            builder.diskCacheFileNameGenerator(fileNameGenerator);
            return this;
        }

        /** Disk cache size in bytes. */
        public a b(int bytes) {
            builder.diskCacheSize(bytes);
            return this;
        }

        /** Order in which queued loads run. */
        public a a(g order) {
            builder.tasksProcessingOrder(order.type);
            return this;
        }

        public e_2 b() {
            return new e_2(builder.build());
        }
    }
}
