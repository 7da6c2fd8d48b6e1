package net.welrato.cjroic.include;

import android.content.Context;

import e.b.a.g_2;
import e.b.a.h_2;

public class GlideSetup implements e.b.a.p.a  {

    /**
     * Heap limit in KiB, e.g. a 256 MiB heap gives 262144, making cacheSize 32768.
     */
    private final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private final int cacheSize = maxMemory/8;
    /**
     * 10 MiB, i.e. 10485760 bytes.
     */
    private final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

    @Override
    public void a(Context context, h_2 builder) {
    }

    @Override
    public void b(Context context, g_2 glide) {
    }
}
