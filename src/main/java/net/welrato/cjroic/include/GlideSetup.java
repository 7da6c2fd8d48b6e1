/*
 * Implements Glide's GlideModule with empty applyOptions and registerComponents, so Glide keeps
 * its default options and components.
 */
package net.welrato.cjroic.include;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

public class GlideSetup implements GlideModule  {

    /**
     * Heap limit in KiB, with one eighth of it as cacheSize; a 256 MiB heap gives 262144 and
     * 32768. DISK_CACHE_SIZE is 10485760 bytes.
     */
    private final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private final int cacheSize = maxMemory/8;
    private final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
