package common.app.util;

import androidx.fragment.app.FragmentActivity;

import net.welrato.cjroic.MainActivity;

/**
 * The default answer of a page to the back key (request 1000, result 99998): the host goes back.
 */
public class ActivityResultHandler {

    public static void handle(FragmentActivity activity) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).goBack();
        }
    }
}
