/*
 * Builds plain-text diagnostic reports about the device and the host app. getAppInfo combines
 * Build properties, storage sizes from SDKUtils, package version, installer and ABI lists into a
 * sectioned string. getApplicationList lists installed applications with label, package, APK path
 * and whether that path exists. getFileListInEnvPaths runs ls -l on each PATH directory through
 * getShellCmdResult, which captures a command's standard output line by line. The methods keep no
 * state and can be called in any order.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telsarix.enginesdk.up.EngineManagerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/** @noinspection deprecation */
public class InformationGetter {

    /**
     * Throws IllegalArgumentException for a null context and returns null when the package manager
     * cannot find this app's own package; otherwise it returns a DEVICE section followed by an
     * APPLICATION section.
     */
    protected static String getAppInfo(Context appContext)
    {
        if (appContext == null) {
            throw new IllegalArgumentException("context is null.");
        }

        PackageManager packageManager = appContext.getPackageManager();
        String appPkgName = appContext.getPackageName();
        // May be null, in which case StringBuilder appends the text null for INSTALL_MARKET.
        String installedVendor = packageManager.getInstallerPackageName(appPkgName);
        StringBuilder resultBuilder = new StringBuilder();
        String appABI = EngineManagerWrapper.getCurrentABI();

        try {
            // VersionInfo 수집
            PackageManager packageMgr = appContext.getPackageManager();
            String appPackageName = appContext.getPackageName();
            PackageInfo pkgInfo = packageMgr.getPackageInfo(appPackageName, 0);

            // Storage sizes are bytes divided twice by 1024 with integer truncation, so 1,572,864
            // bytes shows as 1(MB).
            resultBuilder.append("[DEVICE INFORMATION]")
                .append("\n - OS_VERSION: ").append(Build.VERSION.RELEASE)
                .append("\n - API_LEVEL: ").append(Build.VERSION.SDK_INT)
                .append("\n - API_LEVEL: ").append(Build.VERSION.SDK_INT)
                .append("\n - DEVICE_MODEL: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append("\n - FIRMWARE_STRING: ").append(Build.FINGERPRINT)

                .append("\n - INTERNAL_MEMORY_SIZE: ").append(SDKUtils.getAvailableInternalSize() / 1024L / 1024L).append("(MB) FREE")
                    .append(" / ").append(SDKUtils.getTotalInternalSize() / 1024L / 1024L).append("(MB) TOTAL")
                .append("\n - EXTERNAL_MEMORY_SIZE: ").append(SDKUtils.getAvailableExternalSize() / 1024L / 1024L).append("(MB) FREE")
                    .append(" / ").append(SDKUtils.getTotalExternalSize() / 1024L / 1024L).append("(MB) TOTAL")

                .append("\n[APPLICATION INFORMATION]")
                .append("\n - PACKAGE_NAME: ").append(appPkgName)
                .append("\n - APPLICATION_VERSION: ").append(pkgInfo.versionName)
                    .append(" (versionCode ").append(pkgInfo.versionCode).append(")")
                .append("\n - INSTALL_MARKET: ").append(installedVendor)
                .append("\n - APPLICATION_ABI: ").append(appABI)

                .append("\n - CPU_ABI:");

            String[] abiList = SDKUtils.getDeviceSupportedABIs(appContext);
            // Each ABI gets a leading space, giving a line such as - CPU_ABI: arm64-v8a
            // armeabi-v7a; a null or empty list gives - CPU_ABI:ERROR with no space.
            if ((abiList != null) && (abiList.length > 0)) {
                for (String abi : abiList) {
                    resultBuilder.append(" ").append(abi);
                }
            }
            else {
                resultBuilder.append("ERROR");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // A missing own package discards the partly built text and returns null, so callers
            // must handle null.
            return null;
        }

        return resultBuilder.toString();
    }

    /**
     * Returns null for a null context; otherwise a [getInstalledApplications] header and then two
     * lines per application: label(package), then the public source path with its exists flag.
     */
    protected static String getApplicationList(Context appContext)
    {
        // Also matches packages uninstalled with their data kept, so a listed APK path may not
        // exist; the isExist flag shows this.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES;
        StringBuilder installedPackages = new StringBuilder();

        if (appContext == null) {
            return null;
        }

        List<ApplicationInfo> applicationList = appContext.getPackageManager().getInstalledApplications(flags);
        installedPackages.append("[getInstalledApplications]\n");
        for (ApplicationInfo appInfo : applicationList) {
            String packageName = appInfo.packageName;
            String publicSrcDir = appInfo.publicSourceDir;
            File publicSrcDirFileObj = new File(publicSrcDir);
            String curAppName = String.valueOf(appContext.getPackageManager().getApplicationLabel(appInfo));
            boolean isExistFile = publicSrcDirFileObj.exists();
            installedPackages.append(curAppName).append("(").append(packageName).append(")\n")
                .append(publicSrcDir).append(", isExist: ").append(isExistFile).append("\n");
        }

        return installedPackages.toString();
    }

    protected static String getFileListInEnvPaths() throws IOException
    {
        // If PATH is not set, getenv returns null and the split throws NullPointerException.
        String envPaths = System.getenv("PATH");
        // One directory per colon-separated entry; an empty entry, as from a doubled colon, runs
        // ls -l with no directory argument.
        String[] pathListStringArray = envPaths.split(":");
        StringBuilder result = new StringBuilder();

        for (String pathDir : pathListStringArray) {
            // Each directory's block starts with its own [ls -l dir] header, so the blocks are
            // simply concatenated.
            result.append(getShellCmdResult("ls -l " + pathDir));
        }

        return result.toString();
    }

    /**
     * Returns null for a null command; otherwise the command in brackets on a first line, followed
     * by each stdout line ending in a newline; an IOException from exec or reading propagates
     * after cleanup.
     */
    protected static String getShellCmdResult(String cmds) throws IOException
    {
        if (cmds == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String data;
        Process process = null;

        try {
            // Runtime.exec with a single string splits it on whitespace and runs it without a
            // shell, so pipes and quotes are not interpreted.
            process = Runtime.getRuntime().exec(cmds);
            // Only standard output is read; error output is neither captured nor drained.
            inputStream = process.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            // The loop appends pending text before reading, so the header comes first and the
            // final null from readLine is never appended; output a then b yields [cmd], a and b,
            // each on its own line.
            data = "[" + cmds + "]\n";
            while (true) {
                result = result.append(data);
                data = bufferedReader.readLine();
                if (data == null) {
                    break;
                }

                data += "\n";
            }
        }
        finally {
            // Each close is wrapped separately so a failure on one does not skip the others or the
            // process destroy.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception ignored) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (Exception ignored) {
                }
            }
            if (process != null) {
                // Ends the process after its output was read to the end or reading failed; its
                // exit code is never awaited.
                process.destroy();
            }
        }

        return result.toString();
    }

}
