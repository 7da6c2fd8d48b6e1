package net.welrato.cjroic.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.o;

public class ScreenPagerAdapter extends o {

    Activity activity;
    int count;


    /**
     * type is used directly as the page count. Pages are looked up by FragmentType ordinal, so it
     * must not exceed FragmentType.values().length.
     */
    public ScreenPagerAdapter(@NonNull i supportFragmentManager, Activity activity, int type) {
        super(supportFragmentManager);
        this.count = type;
        this.activity = activity;
    }

    @Override
    public int e() {
        return count;
    }

    @NonNull
    @Override
    public Fragment v(int position) {
        // The position indexes FragmentType.values(), so page order follows declaration order.
        // Each constant's shared mBundle is passed along unchanged, including null.
        return createFragment(FragmentType.values()[position], FragmentType.values()[position].mBundle);
    }

    public Fragment createFragment(FragmentType menuItem, Bundle bundle) {
        return menuItem.createFragment(activity, bundle);
    }
}
