package host;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import net.welrato.cjroic.fragments.FragmentType;

/**
 * The start command: runs the program under Robolectric, its host here, from MyApplication and the
 * launcher screen, then acts as the user, a command a line, from the file that -Dscript names (or
 * standard input), and prints what the screen shows. Commands:
 * <pre>
 *   screen                 print the top screen, the dialog on top and the last toast
 *   click ID               click the shown view with that id
 *   type ID TEXT           type into an input field
 *   answer LABEL           press the button with that label on the dialog on top
 *   grant                  grant the permissions that the app asked for
 *   grant PERMISSION...    grant these permissions (e.g. READ_PHONE_STATE)
 *   firstrun PHONE         go through the first run (permissions, sign-up, notices) to the main screen
 *   page NAME|NUMBER       show a page of the main screen (FragmentType name or ordinal)
 *   back                   press the back key
 *   launch CLASS           open one of the app's screens by class name (e.g. a hidden test screen)
 *   phone NUMBER           the phone's own number, as its SIM reports it
 *   charging on|off        plug the charger in or take it out
 *   wifi on|off            put the phone on Wi-Fi or on mobile data
 *   camera NAME SIZE       take a photo (NAME.jpg) or a video (NAME.mp4) of SIZE bytes
 *   wait MS                let the program run for MS milliseconds
 *   # ...                  a comment
 * </pre>
 * README.md gives a script for each job.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script));
        Host host = Host.start();
        System.out.println(host.screen());
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                command(host, line, words);
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
                continue;
            }
            System.out.println(host.screen());
        }
    }

    private static void command(Host host, String line, String[] words) throws Exception {
        switch (words[0]) {
            case "screen":
                break;
            case "click":
                host.click(words[1]);
                break;
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "answer":
                host.answer(line.substring("answer".length()).trim());
                break;
            case "grant":
                if (words.length == 1) {
                    host.grantAsked();
                } else {
                    for (String permission : line.substring("grant".length()).trim().split("\\s+")) {
                        host.grant(permission.contains(".") ? permission : "android.permission." + permission);
                    }
                }
                break;
            case "page":
                host.main().showFragmentByIndex(words[1].matches("\\d+") ? Integer.parseInt(words[1]) : FragmentType.valueOf(words[1]).ordinal());
                host.settle();
                break;
            case "firstrun":
                host.firstRun(words[1]);
                break;
            case "back":
                host.back();
                break;
            case "launch":
                host.launch(words[1]);
                break;
            case "phone":
                host.phoneNumber(words[1]);
                break;
            case "charging":
                host.charging(words[1].equals("on"));
                break;
            case "wifi":
                host.wifi(words[1].equals("on"));
                break;
            case "camera":
                host.camera(words[1], Integer.parseInt(words[2]));
                break;
            case "wait":
                host.pause(Long.parseLong(words[1]));
                break;
            default:
                throw new AssertionError("unknown command: " + words[0]);
        }
    }
}
