package net.welrato.cjroic.fragment.backup.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.Logger;
import app.util.PrefsUtils;

import net.welrato.cjroic.fragment.backup.service.BackupService;
import net.welrato.cjroic.fragments.backup.BackupFragment;

/**
 * Starts BackupService once the constraints of its request hold (unmetered network, charging).
 * Enqueued by BackupFragment (input "fromButton") and again by BackupService when it ends (input
 * "status" = -1). Nothing is started while the backup switch is off, which ends that chain.
 */
public class StartBackupServiceWorker extends Worker {

    public StartBackupServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!PrefsUtils.getString2(context, "BACKUP_ENABLE").equals("Y")) {
            Logger.logError("StartBackupServiceWorker: backup off");
            return Result.success();
        }

        // 2 = 백업 준비중. A re-enqueue from the service passes -1, which leaves the page as it is.
        int status = getInputData().getInt("status", 2);
        if (status >= 0)
            BackupFragment.postBackupStatus(status);

        // The service calls startForeground as soon as it starts (BackupService.connectTcp).
        ContextCompat.startForegroundService(context, new Intent(context, BackupService.class));
        return Result.success();
    }
}
