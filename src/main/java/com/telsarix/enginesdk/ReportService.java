/*
 * Exposes a bound Binder service with two calls, a version query and a numbered command
 * dispatcher, and serves only a caller whose package-name hash and single signing-certificate hash
 * both match fixed values. onCreate starts the SDK logger and snapshots the installed-application
 * list. Each call maps the Binder calling UID to a package through that snapshot before the hashes
 * are checked, and a failed check stops the service and throws SecurityException. Commands run a
 * synchronous report, change debug settings, or terminate the whole process.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;

import common.util.hash.HashUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportService extends Service {
	private static final String	TAG = "ReportService";

	/**
	 * Compared for equality with HashUtil.hashString of the caller's package name.
	 */
	private static final byte[] SHA1_ARM_PACKAGE = new byte[] {
		(byte) 0x1D, (byte) 0x03, (byte) 0x28, (byte) 0x40, (byte) 0x8E, (byte) 0xA7, (byte) 0x2F, (byte) 0xA3,
		(byte) 0x75, (byte) 0xF1, (byte) 0x83, (byte) 0x62, (byte) 0x82, (byte) 0xFB, (byte) 0x2A, (byte) 0x84,
		(byte) 0x12, (byte) 0xD6, (byte) 0xAC, (byte) 0xDD
	};

	/**
	 * Filled once in onCreate, so an app installed after the service starts has no entry and fails
	 * caller verification until the service is created again.
	 */
	ArrayList<ApplicationInfo> mInstallApps;

	@Override
	public IBinder onBind(Intent intent) {
		return reportServiceInterface;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Module MGR, no callback, command code 30; the log records the start, then either done
		// with 0 or the type of the thrown error.
		SDKCommandLog commandLog = new SDKCommandLog(SDKCommandLog.MODULE_ID_MGR, false, 30);
		try {
			commandLog.printStart();

			SDKLogger.initialize(SDKContext.getNormalLogDirectory(this) + "all.log");
			mInstallApps = (ArrayList<ApplicationInfo>) getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

			commandLog.printDone(0);
		} catch (Throwable t) {
			commandLog.printThrowable(t);
			// Rethrown after logging so that service creation still fails instead of continuing
			// without an app list.
			throw t;
		}
	}

	private final IReportServiceInterface.Stub reportServiceInterface = new IReportServiceInterface.Stub() {
		@Override
		public String getSDKVersion(ReportData reportData) {
			if (null == reportData) {
				throw new IllegalArgumentException();
			}

			// Checked after the null test, so a null ReportData gets IllegalArgumentException even
			// from an unverified caller.
			if (verifyCallerSignature() == false) {
				stopSelf();
				throw new SecurityException();
			}

			return SDKManager.getVersion();
		}

		@Override
		public int doCommand(int command, ReportData reportData) {
			if (null == reportData) {
				throw new IllegalArgumentException();
			}

			if (false == verifyCallerSignature()) {
				stopSelf();
				throw new SecurityException();
			}

			SDKLogger.normalLog(TAG, "request ( " + command + " ) by (" + reportData.issuer + " )");
			int result = 0;
			// Commands 1, 4 and 5 set debug priority and then fall through into case 8, so they
			// also end the process; 0, 3 and 6 succeed with no action; any other code returns -18.
			switch ( command ) {
				case 1:
				case 4:
				case 5:
					SDKManager.initDebugPriority(ReportService.this);
				case 8:
					terminateService(command, reportData);
					break;
				case 7:
				case 10:
					result = runReport(reportData, command);
					break;
				case 0:
				case 3:
				case 6:
					break;
				case 2:
					SDKManager.setDebugMode(ReportService.this);
					break;
				default:
					result = -18;
					break;
			}
			SDKLogger.normalLog(TAG, "request ( " + command + " ), result (" + result + " )");
			return result;
		}

		private int runReport(ReportData reportData, int eventType) {
			int result = SDKManager.prepareReportSync(ReportService.this);
			if (result < 0) {
				return result;
			}
			// Command 7 always reports in mode 1; command 10 takes the mode from
			// reportData.networkType and accepts only 0 or 1, so a networkType of 2 returns -21
			// before any report is sent.
			int check_mode = 1;
			if( eventType == 10 ){
				check_mode = reportData.networkType;
				if (check_mode != 0 && check_mode != 1) {
					return -21;
				}
			}
			return SDKManager.reportSync(ReportService.this, reportData, check_mode);
		}

		private void terminateService(int command, ReportData reportData) {
			SDKLogger.normalLog(TAG, "AhnReport Mobile requests to terminate by( " + command + ", " + reportData.issueID + " )");
			stopSelf();
			// System.exit ends the whole process, so doCommand never returns for commands 1, 4, 5
			// and 8, and the final result line is not logged.
			System.runFinalization();
			System.exit(0);
		}

		// The caller must match the expected package-name hash and have a single signing certificate with the trusted hash.
		@SuppressLint("PackageManagerGetSignatures")
		private boolean verifyCallerSignature() {
			ApplicationInfo callerInfo = getCallerApplicationInfo();

			if (null == callerInfo) {
				return false;
			}

			try {
				if (!Arrays.equals(HashUtil.hashString(callerInfo.packageName), SHA1_ARM_PACKAGE)) {
					return false;
				}

				Signature[] sigs = getPackageManager().getPackageInfo(callerInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
				// Both zero signers and several signers fail, so a package signed with an extra
				// certificate is rejected even when one certificate matches.
				if (sigs.length != 1) {
					return false;
				}

				return Arrays.equals(HashUtil.hashBytes(sigs[0].toByteArray()), SignatureHashes.TRUSTED_SIGNATURE_HASH);
			} catch (Throwable e) {
				return false;
			}
		}

		private ApplicationInfo getCallerApplicationInfo() {
			int callerUID = Binder.getCallingUid();
			// Linear scan that returns the first entry with the calling UID; apps that share a UID
			// resolve to whichever comes first in the snapshot.
			for (ApplicationInfo appInfo : mInstallApps) {
				if (appInfo.uid == callerUID) {
					return appInfo;
				}
			}

			return null;
		}
	};
}
