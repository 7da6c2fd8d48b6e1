package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android hands a finishing screen's result to its caller as it stood when finish() was called: a
 * setResult after that (right after finish, or in the onPause that follows) changes nothing. This
 * keeps the result of that moment for the host to deliver (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class ShadowFinishingActivity extends ShadowActivity {
    private boolean finished;
    private int resultCode;
    private Intent resultIntent;

    @Implementation
    @Override
    protected void finish() {
        if (!finished) {
            finished = true;
            resultCode = super.getResultCode();
            resultIntent = super.getResultIntent();
        }
        super.finish();
    }

    @Override
    public int getResultCode() {
        return finished ? resultCode : super.getResultCode();
    }

    @Override
    public Intent getResultIntent() {
        return finished ? resultIntent : super.getResultIntent();
    }
}
