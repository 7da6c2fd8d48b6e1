/*
 * An abstract base for the app's screen fragments that keeps a page index, a cached host activity
 * and an inflated layout view. attach sets the index and host, inflateLayout builds the view with
 * the app's content font, and getLayoutView returns it to subclasses. The instance is retained
 * across configuration changes, and onDestroyView removes the kept view from its parent.
 */
package net.welrato.cjroic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.typography.TypefaceUtil;
import common.app.util.ActivityResultHandler;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.include.Constants;

public abstract class BaseFragment extends Fragment {
    /**
     * Set only by attach, so it stays 0 if attach is never called; ScreenPagerAdapter uses it as a
     * FragmentType ordinal.
     */
    private int mIndex;
    private View mLayoutView;
    private FragmentActivity mParent;

    /**
     * Empty here; subclasses may override it.
     */
    public  void setTitle2(String strTitle) {


    }

    public  void setSubtitle(String mSubtitle) {

    }

    protected int getIndex2() {
        return mIndex;
    }

    protected View getLayoutView() {
        return mLayoutView;
    }

    /**
     * Caches getActivity() whenever the fragment is attached, so a new host replaces the old one.
     * While the fragment is detached this yields the last host, or null if it never had one.
     */
    public FragmentActivity getParentActivity() {
        FragmentActivity current = getActivity();
        if (current != null) {
            mParent = current;
        }
        return mParent;
    }

    /**
     * Fills the host from getActivity only when none is cached, then casts it to MainActivity;
     * with no host at all it returns -1.
     */
    protected int getActivityIndex() {
        if (mParent == null) {
            mParent = getActivity();
        }
        MainActivity activity = (MainActivity) mParent;
        if (activity != null) {
            return activity.getCurrentIndex();
        }
        return -1;
    }

    protected void attach(MainActivity parent, int index) {
        mParent = parent;
        mIndex = index;
    }

    /**
     * The view is inflated without attaching it to the container, then the content typeface at
     * Constants.DEFAULT_FONT_SIZE is applied to its children.
     */
    protected void inflateLayout(LayoutInflater inflater, ViewGroup container, int resourceId) {
        mLayoutView = inflater.inflate(resourceId, container, false);
        TypefaceUtil.applyToChildren((ViewGroup) mLayoutView, TypefaceUtil.FontType.CONTENTS, Constants.DEFAULT_FONT_SIZE, View.class);
    }

    /**
     * Detaching the kept view lets the same object be added to another container later, since
     * addView throws when a child already has a parent.
     */
    protected void removeLayoutView() {
        if (mLayoutView != null) {
            ViewGroup layoutViewParent = (ViewGroup) mLayoutView.getParent();
            if (layoutViewParent != null) {
                layoutViewParent.removeView(mLayoutView);
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onReady() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this exact request and result code pair passes the current host activity to
        // ActivityResultHandler.
        if (1000 == requestCode && resultCode == 99998) {
            ActivityResultHandler.handle(getParentActivity());

        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the fragment instance across configuration changes, so fields such as mLayoutView
        // survive the recreation of the activity.
        setRetainInstance(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        removeLayoutView();
        super.onDestroyView();
    }
}
