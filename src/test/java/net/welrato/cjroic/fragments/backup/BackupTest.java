package net.welrato.cjroic.fragments.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.fragment.backup.service.BackupService;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** A phone that reads its own number, through the first run, on Wi-Fi, unplugged. */
    public static Host startOn(String phone) throws Exception {
        Host host = Host.start();
        host.phoneNumber(phone);
        host.firstRun(phone);
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        return host;
    }

    /** Turns backup on from page 11 and registers this phone's number for it. */
    public static void turnOn(Host host) {
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_BACKUP.ordinal());
        host.settle();
        host.click("btn_enable");
        host.waitUntil("the registration dialog", 10000, () -> host.showing("btn_right"));
        host.click("btn_right");
        host.waitUntil("the registration", 10000, () -> host.showing("layout_enable"));
    }

    /** The backed-up copy of a phone file, under the same path in the PC agent's folder. */
    static File onPc(File file) throws Exception {
        return new File(StubServers.pcFolder(), file.getAbsolutePath());
    }

    @Test
    public void photosAndVideosGoToThePcOnceThePhoneCharges() throws Exception {
        Host host = startOn("01055512001");
        File photo = host.camera("IMG_12001.jpg", 25000);
        // the video has the photo's name, yet is a file of its own
        File video = host.camera("IMG_12001.mp4", 12000);
        turnOn(host);
        assertEquals("번호가 등록되었습니다.", host.toast());
        host.pause(300);
        assertNull("no backup before the charger is in", host.service(BackupService.class));

        host.charging(true);
        host.waitUntil("the backup's end", 20000, () -> host.showing("백업 완료!"));
        // both files are on the PC, whole (the photo in three pieces)
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(onPc(photo).toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(onPc(video).toPath()));
        Notification done = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(BackupService.NOTIFICATION_ID);
        assertEquals("파일 전송 완료!", done.extras.getString(Notification.EXTRA_TEXT));
        assertNull(host.service(BackupService.class));
    }

    @Test
    public void aPhotoDeletedFromThePhoneIsForgottenOnThePcAndNewOnesStillGo() throws Exception {
        Host host = startOn("01055512002");
        host.charging(true);
        File first = host.camera("IMG_12002a.jpg", 3000);
        turnOn(host);
        host.waitUntil("the first photo on the PC", 20000, () -> host.showing("백업 완료!"));
        assertEquals(3000, onPc(first).length());

        // the user deletes it and takes another, then turns backup off and on again
        first.delete();
        host.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{first.getAbsolutePath()});
        File second = host.camera("IMG_12002b.jpg", 4000);
        host.click("btn_set");
        host.waitUntil("backup off", 10000, () -> host.showing("btn_enable"));
        host.click("btn_set");
        File secondOnPc = onPc(second);
        host.waitUntil("the second photo on the PC", 20000, () -> secondOnPc.length() == 4000);
        assertFalse(onPc(first).exists());
    }

    @Test
    public void aFileThatCannotBeReadIsPassedOverAndTheBackupEnds() throws Exception {
        Host host = startOn("01055512003");
        host.charging(true);
        // listed by the media provider, but gone from the storage
        File gone = host.camera("IMG_12003.jpg", 5000);
        gone.delete();
        turnOn(host);
        host.waitUntil("the backup's end", 20000, () -> host.showing("백업 완료!"));
        assertFalse(onPc(gone).exists());
    }

    @Test
    public void theTestScreenListsTheItemsToBackUp() throws Exception {
        Host host = startOn("01055512004");
        host.camera("IMG_12004.jpg", 2000);
        host.launch(new Intent().setClassName(host.app, "net.welrato.cjroic.fragment.backup.test.TestActivity"));
        host.waitUntil("the photo in the list", 5000, () -> host.showing("IMG_12004"));
    }
}
