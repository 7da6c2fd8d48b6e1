/*
 * Shows a swipeable tutorial of four images with a row of radio-button page indicators and a close
 * button. onCreate inflates the layout, calls init and applies fonts, then setupPager builds
 * everything else. setupPager gives the ViewPager a fragment adapter over tutorialImages and
 * creates one indicator per image, separated by spacers. Pages and indicators stay in sync in both
 * directions: a page change checks the matching radio button, and a click on an indicator moves
 * the pager. Each page is a CertTutorialFragment that loads the drawable passed in its arguments
 * through Glide.
 */
package net.welrato.cjroic.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.util.ArrayList;
import java.util.List;

import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.util.DisplayUtils;

public class Activity_Premium extends PermissionGateActivity {

    @CustomAnnontationInterface.FindView
    private View layout_cert_intro;
    @CustomAnnontationInterface.FindView
    private Button btn_goto_cert;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_cert;
    @CustomAnnontationInterface.FindView
    private EditText editPhone;
    @CustomAnnontationInterface.FindView
    private EditText editCert;
    @CustomAnnontationInterface.FindView
    private RadioGroup layout_progress;
    @CustomAnnontationInterface.FindView
    private Button btn_close;
    @CustomAnnontationInterface.FindView
    private ViewPager viewpager;
    private TutorialPagerAdapter mPagerAdapter;
    /**
     * The order of this array is the page order, and its length sets the page count, the offscreen
     * limit and the number of indicators.
     */
    final int[] tutorialImages = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4};


    private void setupPager() {

        btn_goto_cert.setVisibility(View.GONE);
        btn_close.setOnClickListener(this::onCloseClicked);
        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewpager.setAdapter(mPagerAdapter);
        viewpager.setClipToPadding(false);
        // A limit of 4 keeps every page of this four-page tutorial alive, so pages are not
        // recreated while swiping.
        viewpager.setOffscreenPageLimit(tutorialImages.length);
        mPagerAdapter.notifyDataSetChanged();
        // Indicator ids are stored in page order, so index i here corresponds to page i in
        // onPageSelected.
        final List<Integer> ids = new ArrayList();
        for (int i = 0; i < tutorialImages.length; i++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setBackgroundResource(R.drawable.xml_tutorial_indicate);
            // hides the default radio circle
            radioButton.setButtonDrawable(android.R.color.transparent);
            // Converts 15 dp to pixels once; the value sets the indicator's width and height and
            // each spacer's width.
            int issueIndicatorSize = DisplayUtils.dpToPx(this, 15);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = issueIndicatorSize;
            params.height = issueIndicatorSize;
            radioButton.setLayoutParams(params);
            // Keeps a final copy of the loop counter so each click lambda captures its own page
            // number.
            final int index = i;
            radioButton.setOnClickListener(view -> onIndicatorClicked(index, view));
            layout_progress.addView(radioButton);
            // Adds spacers only between indicators: four images give the sequence indicator,
            // space, indicator, space, indicator, space, indicator.
            if (i < tutorialImages.length - 1) {
                Space spaceView = new Space(this);
                WindowManager.LayoutParams spaceParams = new WindowManager.LayoutParams();
                spaceParams.width = issueIndicatorSize;
                spaceView.setLayoutParams(spaceParams);
                layout_progress.addView(spaceView);
            }
            ids.add(radioButton.getId());

        }

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Checking through the radio group unchecks the previous indicator, so only the
                // current page is marked.
                layout_progress.check(ids.get(i));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Marks the first indicator at start, because onPageSelected does not fire for the initial
        // page.
        layout_progress.check(ids.get(0));

    }


    private void onCloseClicked(View view) {
        finish();
    }

    private void onIndicatorClicked(int index, View view) {
        viewpager.setCurrentItem(index);
    }

    /**
     * Creates a new fragment each time the pager asks for a position and passes the drawable id in
     * its arguments.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }


        @Override
        public Fragment getItem(int position) {
            Fragment certTutorialFragment = new CertTutorialFragment();
            Bundle bundle = new Bundle();
            // The "index" key holds a drawable resource id, not the position; CertTutorialFragment
            // reads the same key to pick its image.
            bundle.putInt("index", tutorialImages[position]);
            certTutorialFragment.setArguments(bundle);
            return certTutorialFragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.dialog_premium, null);
        setContentView(view);
        init(this, true, false);
        TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);

        setupPager();

    }

    /**
     * Declared static so the framework can recreate it without an instance of the outer activity.
     */
    public static class CertTutorialFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_pager_cert_tutorial, container, false);
            ImageView ivImg = (ImageView) view.findViewById(R.id.iv_img);
            // getItem sets the arguments on every fragment it creates, so getArguments is non-null
            // for fragments built by the adapter.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getActivity())
                    .asBitmap()
                    .load(getArguments().getInt("index"));
            // Asks Glide to decode in ARGB_8888 and to encode any cached bitmap as PNG at quality
            // 100.
            requestBuilder = requestBuilder.format(DecodeFormat.PREFER_ARGB_8888);
            requestBuilder = requestBuilder.encodeFormat(Bitmap.CompressFormat.PNG).encodeQuality(100);
            requestBuilder.into(ivImg);
            return view;
        }
    }
}
