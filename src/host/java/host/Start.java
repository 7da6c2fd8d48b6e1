package host;


import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/**
 * The start command: runs the program under Robolectric, its host here, from MyApplication and the
 * launcher screen, then acts as the user, a command a line, from the file that -Dscript names (or
 * standard input), and prints what the screen shows. Commands:
 * <pre>
 *   screen                 print the top screen, the dialog on top and the last toast
 *   click ID               click the shown view with that id
 *   type ID TEXT           type into an input field
 *   tap ID|LABEL [N]       tap the shown view with that id or label (the Nth of them, from 1)
 *   hold ID|LABEL [N]      hold a finger on it past the long-press time
 *   drag ID X,Y X,Y...     drag a finger over a view (its id, or its class for a view without one)
 *                          through points given as fractions of its size (0.5,0.5 is the middle)
 *   answer LABEL           press the button with that label on the dialog on top
 *   grant                  grant the permissions that the app asked for
 *   grant PERMISSION...    grant these permissions (e.g. READ_PHONE_STATE)
 *   firstrun PHONE         go through the first run (permissions, sign-up, notices) to the main screen
 *   page NAME|NUMBER       show a page of the main screen (FragmentType name or ordinal)
 *   smscode ID PHONE       type the code last texted to PHONE into an input field, as its owner would
 *   consultation ID        a consultant opens a remote consultation; its code is typed into an input field
 *   consultation end       the consultant ends the consultation
 *   publish FEED TITLE / CONTENTS
 *                          the staff publish an item to a feed (news, notice, cast or push)
 *   release PACKAGE VERSION
 *                          the store lists a new version of a package
 *   capture allow|refuse   answer the system's screen-capture dialog
 *   notification TITLE     tap the notification with that title
 *   notification ID [VIEW] tap the notification with that id, or a view of its own layout
 *   push TITLE / BODY      a push message arrives (com.google.firebase.MESSAGING_EVENT)
 *   broadcast ACTION       the system sends a broadcast (e.g. android.intent.action.SIM_STATE_CHANGED)
 *   apk PACKAGE FILE       install a package whose APK is FILE, as the system does
 *   sms FROM TEXT          a text message arrives (SMS_RECEIVED)
 *   stop CLASS             the system stops a running service (e.g. net.welrato.cjroic.service.AppService)
 *   uninstall PACKAGE      remove a package, as the system's uninstall dialog does once confirmed
 *   pull ID                pull the view down from its top (to refresh a list)
 *   back                   press the back key
 *   install PACKAGE LABEL [APP DATA CACHE]
 *                          install a launchable app using those bytes of storage
 *   allow ACTION           turn on the special access of that settings screen (its intent action)
 *   file PATH SIZE         make a file of SIZE bytes at PATH under the external storage
 *   photo PATH             a camera app takes a photo at PATH under the external storage (e.g. DCIM/Camera/a.jpg)
 *   battery LEVEL [charging]
 *                          the battery's level (percent), discharging or charging (its temperature
 *                          and voltage stay)
 *   launch CLASS           open one of the app's screens by class name (e.g. a hidden test screen)
 *   phone NUMBER           the phone's own number, as its SIM reports it
 *   charging on|off        plug the charger in or take it out
 *   wifi on|off            put the phone on Wi-Fi or on mobile data
 *   air JOINED|- [SSID CAPABILITIES DBM]...
 *                          the access points the Wi-Fi radio hears (e.g. Cafe [ESS] -60) and the one
 *                          it has joined (- for none)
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

    private static PackageInfo apk(String packageName, String file) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = new File(file).getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        return info;
    }

    private static void file(String path, int size) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new AssertionError("cannot make " + file + ": " + e);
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
            case "tap":
            case "hold": {
                String[] target = line.substring(words[0].length()).trim().split("\\s+(?=\\d+$)");
                List<View> views = host.views(target[0]);
                int n = target.length > 1 ? Integer.parseInt(target[1]) : 1;
                if (views.size() < n) {
                    throw new AssertionError("no " + target[0] + " " + n + " shown");
                }
                if (words[0].equals("tap")) {
                    host.tap(views.get(n - 1));
                } else {
                    host.hold(views.get(n - 1));
                }
                break;
            }
            case "drag": {
                String[] xy = words[2].split("[\\s,]+");
                float[] points = new float[xy.length];
                for (int i = 0; i < xy.length; i++) {
                    points[i] = Float.parseFloat(xy[i]);
                }
                host.drag(words[1], points);
                break;
            }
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
            case "smscode":
                host.type(words[1], StubServers.smsCode(words[2]));
                break;
            case "consultation":
                if (words[1].equals("end")) {
                    StubServers.endConsultation();
                    host.settle();
                } else {
                    host.type(words[1], StubServers.openConsultation(null));
                }
                break;
            case "publish": {
                String[] item = line.substring("publish".length()).trim().split("\\s+", 2);
                String[] text = item.length > 1 ? item[1].split("\\s*/\\s*", 2) : new String[]{""};
                StubServers.publish(item[0], "title", text[0], "contents", text.length > 1 ? text[1] : "");
                break;
            }
            case "release":
                StubServers.release(words[1], words[2]);
                break;
            case "capture":
                host.answerCapture(words[1].equals("allow"));
                break;
            case "notification":
                if (words[1].matches("-?\\d+")) {
                    host.tapNotification(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
                } else {
                    host.tapNotification(line.substring("notification".length()).trim());
                }
                break;
            case "push": {
                String[] message = line.substring("push".length()).trim().split("\\s*/\\s*", 2);
                host.push("gcm.notification.title", message[0], "gcm.notification.body", message.length > 1 ? message[1] : "");
                break;
            }
            case "broadcast":
                host.app.sendBroadcast(new Intent(words[1]));
                host.settle();
                break;
            case "sms":
                host.sms(words[1], words.length > 2 ? words[2] : "");
                break;
            case "stop":
                host.stop(Class.forName(words[1]).asSubclass(Service.class));
                break;
            case "firstrun":
                host.firstRun(words[1]);
                break;
            case "back":
                host.back();
                break;
            case "apk":
                host.install(apk(words[1], words[2]));
                break;
            case "uninstall":
                host.uninstall(words[1]);
                break;
            case "pull":
                host.pull(words[1]);
                break;
            case "install": {
                String[] args = line.split("\\s+");
                long[] bytes = new long[3];
                for (int i = 0; i < 3 && i + 3 < args.length; i++) {
                    bytes[i] = Long.parseLong(args[i + 3]);
                }
                host.install(args[1], args[2], bytes[0], bytes[1], bytes[2]);
                break;
            }
            case "allow":
                host.allow(words[1]);
                break;
            case "photo":
                host.takePhoto(words[1]);
                break;
            case "file":
                file(words[1], Integer.parseInt(words[2]));
                break;
            case "launch":
                host.launch(new Intent().setClassName(host.app, words[1]));
                break;
            case "phone":
                host.phoneNumber(words[1]);
                break;
            case "charging":
                host.charging(words[1].equals("on"));
                break;
            case "wifi":
                host.network(words[1].equals("on") ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                break;
            case "air": {
                String[] heard = words.length > 2 ? words[2].split("\\s+") : new String[0];
                host.air(words[1].equals("-") ? "" : words[1], heard);
                host.settle();
                break;
            }
            case "camera":
                host.camera(words[1], Integer.parseInt(words[2]));
                break;
            case "battery":
                host.battery(Integer.parseInt(words[1]), words.length > 2 && words[2].equals("charging"));
                break;
            case "wait":
                host.pause(Long.parseLong(words[1]));
                break;
            default:
                throw new AssertionError("unknown command: " + words[0]);
        }
    }
}
