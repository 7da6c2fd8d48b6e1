/*
 * Feeds the FragmentType screens to a ViewPager, mapping page position to enum ordinal and asking
 * each type's createFragment for a new page.
 */
package net.welrato.cjroic.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ScreenPagerAdapter extends FragmentStatePagerAdapter {

    Activity activity;
    /**
     * Holds the constructor's type argument and sets the page count, which must not exceed the 19
     * FragmentType values.
     */
    int count;


    public ScreenPagerAdapter(@NonNull FragmentManager supportFragmentManager, Activity activity, int type) {
        super(supportFragmentManager);
        this.count = type;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return createFragment(FragmentType.values()[position], FragmentType.values()[position].mBundle);
    }

    /**
     * A page whose arguments are no longer its type's mBundle is made again at the next
     * notifyDataSetChanged (MainActivity.showFragment).
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page must be a BaseFragment whose getIndex2 equals its FragmentType ordinal. The
        // test uses reference equality, so a new Bundle with the same contents still counts as
        // changed.
        BaseFragment page = (BaseFragment) object;
        return page.getArguments() == FragmentType.values()[page.getIndex2()].mBundle ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public Fragment createFragment(FragmentType menuItem, Bundle bundle) {
        return menuItem.createFragment(activity, bundle);
    }
}
