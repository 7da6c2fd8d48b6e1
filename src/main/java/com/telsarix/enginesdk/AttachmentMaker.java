/*
 * Builds a zip of the SDK working directory and then finalizes it through native code. Callers
 * construct it with an output path, set entry lists, then call createZip. Relative entries are
 * resolved against the working directory and act as exclusions. Absolute entries are added as
 * extra files. The static block loads the native library when the class is initialized, so it is
 * in place before native_makeAttachment runs.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *      an Util Class to make *.zip file
 */

class AttachmentMaker {
    private static final String TAG = "AttachmentMaker";

    Context context;

    // Output zip file information
    final String outputPath;
    File outputFile;

    // get Working Directory Path and set blacklisting
    final String workingDirPath;
    final File workingDir;

    // relative Path
    ArrayList<String> relativeDirs;
    ArrayList<String> relativeFiles;
    // absolute Path
    ArrayList<String> absoluteDirs;
    ArrayList<String> absoluteFiles;

    protected AttachmentMaker(Context context, String outputPath) {
        this.context = context;
        this.outputPath = outputPath;
        this.outputFile = new File(outputPath);

        this.workingDirPath = SDKContext.getWorkingDirectory(this.context);
        this.workingDir = new File(this.workingDirPath);
    }

    /**
     * Recursively adds every non-directory file under target to dest, skipping any file in
     * exclusion; a null exclusion means no filtering. An unlistable directory is logged and
     * skipped, and the HashSet keeps each path only once.
     */
    private void collectFiles(File target, HashSet<File> dest, HashSet<File> exclusion) {
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files == null) {
                SDKLogger.normalLog(TAG, "Can not access " + target.getAbsolutePath() + " folder");
                return;
            }
            for (File file : files) {
                collectFiles(file, dest, exclusion);
            }
        }
        else {
            if ((exclusion == null || !exclusion.contains(target))) {
                dest.add(target);
            }
        }
    }

    /**
     * Missing paths are skipped. A dirs entry that is a file, or a files entry that is a
     * directory, returns -1 immediately and leaves dest partly filled. Directory entries are
     * expanded to all files beneath them.
     */
    private int collectEntries(ArrayList<String> dirs, ArrayList<String> files, HashSet<File> dest, boolean isRelativePath) {
        File relEntry;
        if (dirs != null) {
            for (String dir: dirs) {
                relEntry = isRelativePath ? new File(workingDirPath + dir) : new File(dir);
                if (!relEntry.exists()) {
                    continue;
                }
                if (!relEntry.isDirectory()) {
                    return -1;
                }
                collectFiles(relEntry, dest, null);
            }
        }
        if (files != null) {
            for (String file: files) {
                relEntry = isRelativePath ? new File(workingDirPath + file) : new File(file);
                if (!relEntry.exists()) {
                    continue;
                }
                if (relEntry.isDirectory()) {
                    return -1;
                }
                else {
                    dest.add(relEntry);
                }
            }
        }
        return 0;
    }

    /**
     *      native function.
     *      finalize zip file.
     */
    private native int native_makeAttachment(String path);

    /**
     *      setter of relative directories
     */
    protected int setRelativeDirs(ArrayList<String> dirs) {
        // A null or empty list returns -15 and leaves the earlier value in place; the same holds
        // for the other two setters.
        if (dirs == null || dirs.size() == 0)
            return -15;

        this.relativeDirs = dirs;
        return 0;
    }

    /**
     *      setter of relative files
     */
    protected int setRelativeFiles(ArrayList<String> files) {
        if (files == null || files.size() == 0)
            return -15;

        this.relativeFiles = files;
        return 0;
    }

    /**
     *      setter of absolute directories
     */
    protected int setAbsoluteDirs(ArrayList<String> dirs) {
        if (dirs == null || dirs.size() == 0)
            return -15;

        this.absoluteDirs = dirs;
        return 0;
    }

    /**
     *      create zip function: sequence 1. collect files 2. make zip file. 3. make zip file valid
     */
    protected int createZip() {
        byte[] buf = new byte[1024];
        HashSet<File> exclusion = new HashSet<File>(), targetFiles = new HashSet<File>();
        FileInputStream fileInputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            // The old output is removed first so that a failed run leaves no stale zip behind.
            outputFile.delete();

            // collect files
            if (collectEntries(this.relativeDirs, this.relativeFiles, exclusion, true) != 0) {
                throw new Exception();
            }
            if (collectEntries(this.absoluteDirs, this.absoluteFiles, targetFiles, false) != 0) {
                throw new Exception();
            }

            // Walks the whole working directory with the exclusion applied. The exclusion matches
            // by File.equals, so a relative entry's path must match the path produced by listing
            // the directory.
            collectFiles(workingDir, targetFiles, exclusion);

            // make zip file
            zipOutputStream = new ZipOutputStream(new FileOutputStream(outputPath));
            for (File file: targetFiles) {
                // Files that disappear after collection are skipped instead of failing the zip.
                if (!file.exists())
                    continue;

                fileInputStream = new FileInputStream(file);
                String entryName = file.getAbsolutePath();

                // if entryName starts with workingDirPath, then cut the workingDirPath from entryName.
                if (entryName.startsWith(workingDirPath)) {
                    entryName = entryName.substring(entryName.indexOf(workingDirPath) + workingDirPath.length());
                }
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipEntry.setTime(file.lastModified());
                zipOutputStream.putNextEntry(zipEntry);

                int amount = 0;
                while ((amount = fileInputStream.read(buf)) > 0) {
                    zipOutputStream.write(buf, 0, amount);
                }

                zipOutputStream.closeEntry();
                fileInputStream.close();
            }
        }
        catch (Exception e) {
            // Any failure closes the stream, deletes the partial output and returns -1, so the
            // native step never runs on a failed zip.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (Exception e1) {

                }
            }
            outputFile.delete();
            return -1;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {

                }
            }
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (Exception e) {

                }
            }
        }

        // Reached only after the zip has been written and the finally block has closed the stream;
        // the native result becomes the return value.
        return native_makeAttachment(outputPath);
    }


    /**
     *      Loads the EngineManager library.
     */
    static {
        System.loadLibrary("EngineManager");
    }
}
