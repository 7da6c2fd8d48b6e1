package net.welrato.cjroic.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.network.ParamBuilder;
import app.res.IdRes;
import net.welrato.cjroic.util.Decryptor;

/** The envelope every server answer comes in, and the query every request goes out in. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String answer(String json) {
        return Decryptor.ParamEncoder.encode(json) + "\n";
    }

    private String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.tv_custom_messagebox)).getText().toString();
    }

    @Test
    public void aSuccessCodeGivesTheResponse() {
        String[] result = ResponseParser.parseStringResponse(true, app,
                answer("{\"returnCode\":\"2\",\"Response\":{\"pcno\":\"P1\"}}"), true, "");
        assertArrayEquals(new String[]{"1", "{\"pcno\":\"P1\"}"}, result);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anotherCodeGivesTheServersDescriptionAndShowsIt() {
        String[] result = ResponseParser.parseStringResponse(true, app,
                answer("{\"returnCode\":\"9\",\"returnDesc\":\"없는 번호입니다.\"}"), true, "");
        assertArrayEquals(new String[]{"0", "없는 번호입니다."}, result);
        assertEquals("없는 번호입니다.", shownMessage());
    }

    @Test
    public void aFailedRequestShowsTheServersMessageWithTheSuffix() {
        String[] result = ResponseParser.parseStringResponse(false, app,
                answer("{\"Message\":\"점검 중입니다.\"}"), true, " (1)");
        assertArrayEquals(new String[]{"0", "점검 중입니다. (1)"}, result);
        assertEquals("점검 중입니다. (1)", shownMessage());
    }

    @Test
    public void inAirplaneModeTheAirplaneMessageIsShownWhateverTheServerSaid() {
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        String[] result = ResponseParser.parseBytesResponse(false, app, answer("{\"Message\":\"x\"}").getBytes(), true, "");
        assertEquals("0", result[0]);
        assertTrue(result[1].startsWith(ResponseParser.M_NETWORK_ERROR_AIRPLANE));
    }

    @Test
    public void eachRequestBuildsItsOwnQuery() {
        ParamBuilder first = new ParamBuilder();
        first.add("pcno", "P1");
        ParamBuilder second = new ParamBuilder();
        second.add("ctn", "x");
        first.add("serial", "s");
        assertEquals("pcno=P1&serial=s&", first.getQuery());
        assertEquals("ctn=x&", second.getQuery());
    }
}
