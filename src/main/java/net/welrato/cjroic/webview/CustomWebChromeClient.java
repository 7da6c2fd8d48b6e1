/*
 * Handles a WebView's browser-chrome requests for one Activity: fullscreen custom views,
 * geolocation prompts and file uploads. onShowCustomView saves the window's UI visibility and
 * requested orientation before overlaying the view, and onHideCustomView puts them back, so the
 * two must alternate. onShowFileChooser hands the page's callback to the host that fragmentHosts
 * picks. startFileChooser then launches a chooser whose result returns to the Activity under
 * Constants.FILE_REQUEST_CODE.
 */
package net.welrato.cjroic.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import net.welrato.cjroic.adblock.AdBlockViewFragment;
import net.welrato.cjroic.adblock.file.ImageFileFactory;
import net.welrato.cjroic.fragment.ad_block_webview.activity.Activity_AdView;
import net.welrato.cjroic.include.Constants;
import app.log.Logger;

public class CustomWebChromeClient extends WebChromeClient {

    /**
     * Static, so it is shared by all instances; it holds the "file:"-prefixed path of the last
     * capture file created.
     */
    private static String mCameraPhotoPath;
    private Activity mActivity;
    private static String TYPE_IMAGE = "*/*";

    /**
     * Non-null exactly while a custom view is shown; getDefaultVideoPoster and onShowCustomView
     * both test it.
     */
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private int mOriginalSystemUiVisibility;
    private int mOriginalOrientation;

    public CustomWebChromeClient(Activity _activity) {
        this.mActivity = _activity;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        if (this.mCustomView == null) return null;
        return BitmapFactory.decodeResource(this.mActivity.getResources(), 2130837573);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // Each outcome, including dismissing the dialog, calls the callback once. The last
        // argument false means the choice is not remembered for later requests.
        new AlertDialog.Builder(this.mActivity)
                .setMessage(origin + "에서 위치 정보를 사용하려고 합니다.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                .show();
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) this.mActivity.getWindow().getDecorView()).removeView(this.mCustomView);
        this.mCustomView = null;
        this.mActivity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
        this.mActivity.setRequestedOrientation(this.mOriginalOrientation);
        this.mCustomViewCallback.onCustomViewHidden();
        this.mCustomViewCallback = null;
    }

    @Override
    public void onShowCustomView(View customView, CustomViewCallback customViewCallback) {
        // A second request while one view is shown closes the current view and ignores the new
        // one, rather than swapping them.
        if (this.mCustomView != null) {
            onHideCustomView();
            return;
        }
        this.mCustomView = customView;
        // Saved before anything changes, so that onHideCustomView can restore the exact prior
        // state.
        this.mOriginalSystemUiVisibility = this.mActivity.getWindow().getDecorView().getSystemUiVisibility();
        this.mOriginalOrientation = this.mActivity.getRequestedOrientation();
        this.mCustomViewCallback = customViewCallback;
        ((FrameLayout) this.mActivity.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
        this.mActivity.getWindow().getDecorView().setSystemUiVisibility(3846);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // Only one callback may be pending per host: the previous one gets null, so its page is
        // not left waiting. If neither flag is set, the chooser still opens but the callback is
        // stored nowhere. The result comes back to mActivity, so Activity_AdView keeps its own.
        if (fragmentHosts()) {
            Logger.logError("플래그먼트");
            if (AdBlockViewFragment.mFilePathCallback != null) {
                AdBlockViewFragment.mFilePathCallback.onReceiveValue(null);
            }
            AdBlockViewFragment.mFilePathCallback = filePathCallback;
        }
        else if (Activity_AdView.webViewWorking) {
            Logger.logError("액티비티");
            if (Activity_AdView.mFilePathCallback != null) {
                Activity_AdView.mFilePathCallback.onReceiveValue(null);
            }
            Activity_AdView.mFilePathCallback = filePathCallback;
        }
        startFileChooser();

        // Returning true tells WebView the app handles the chooser, so the stored callback must
        // later receive a value.
        return true;
    }

    // The fragment's browser hosts the chooser; Activity_AdView keeps its own results.
    private boolean fragmentHosts() {
        // When mActivity is Activity_AdView this is false even if the fragment's flag is set.
        return AdBlockViewFragment.webViewWorking && !(mActivity instanceof Activity_AdView);
    }

    // Offers a camera capture alongside the content picker in one chooser.
    private void startFileChooser() {

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera entry is offered only when some app can handle the capture intent.
        if(pictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            Logger.logError("여기 타타타타타타타타타탙ㅌㅌ");
            File pictureFile = null;
            try {
                // If creating the file throws, pictureFile stays null and the camera entry is
                // dropped below, leaving only the content picker.
                pictureFile = ImageFileFactory.createImageFile(1, mActivity.getApplicationContext());
                pictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if(pictureFile != null) {
                mCameraPhotoPath = "file:" + pictureFile.getAbsolutePath();
                // The path goes to the same host that took the callback, using the same test as
                // onShowFileChooser.
                if (fragmentHosts()) AdBlockViewFragment.mCameraPhotoPath = mCameraPhotoPath;
                else if (Activity_AdView.webViewWorking) Activity_AdView.mCameraPhotoPath = mCameraPhotoPath;
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(pictureFile));
            }
            else pictureIntent = null;
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(TYPE_IMAGE);

        Intent[] intentArray;
        if(pictureIntent != null) intentArray = new Intent[]{pictureIntent};
        else intentArray = new Intent[0];

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일 선택기");
        // The content picker is the chooser's main target; an available camera intent is added as
        // an extra initial entry.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The chosen result is delivered to mActivity's onActivityResult with this request code.
        mActivity.startActivityForResult(chooserIntent, Constants.FILE_REQUEST_CODE);
    }
}
