/*
 * Walks a document tree granted through the Storage Access Framework and hands read-only file
 * descriptors for its files to a StorageAccessCallback in batches. It can also open a single file
 * or read a tree's file count from provider metadata. initialize creates one process-wide
 * instance, which getInstance returns; that instance keeps the application's ContentResolver. A
 * walk runs only between initTraverse and stopTraverse: startTraverse returns 0 unless
 * initTraverse was called first, and stopTraverse from another thread ends a running walk at its
 * next check of the flag. Descriptors are detached from their ParcelFileDescriptor, so whoever
 * receives them owns them and must close them.
 */
package com.telsarix.enginesdk.scoped_storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.telsarix.enginesdk.SDKLogger;

import java.io.Closeable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * AOS10 이후, scoped storage 정책에 의해 제한적인 접근 권한을 갖고 있는 환경에서 모니터링 및 ASD 를 위한 storage access 를 위한 클래스
 *
 * */
@TargetApi(Build.VERSION_CODES.Q)
public class StorageAccessManager {

    /**
     * Reference:
     * 「com.android.externalstorage.documents」 is Authority for External Storage providers.
     * Developer who want to handle provider about storage, should check Authority.
     */
    public static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";

    private static final String TAG = "StorageAccessManager";

    /**
     * Set once by initialize using double-checked locking. It is volatile so a thread reading it
     * outside the lock sees a fully built instance. It is null before initialize and again after
     * destroy.
     */
    private static volatile StorageAccessManager INSTANCE;
    private ContentResolver contentResolver;
    /**
     * Batch size: traverse calls the callback each time this many descriptors have been collected.
     */
    private static final int SIZE_FOR_FD_BUFFER = 20;

    /**
     * State code passed to StorageAccessCallback.onAccess with every batch of descriptors.
     */
    public static int STATE_OPENED = 10000;
    /**
     * traverse checks this before each directory and before each entry; volatile lets a
     * stopTraverse call from another thread take effect without locking.
     */
    private volatile boolean onTraversing;
    /**
     * Last path segment that marks a URI as already listing a directory's children.
     */
    private static final String PATH_CHILDREN = "children";

    public StorageAccessManager() {
    }

    /**
     * Keeps only the ContentResolver; initialize passes the application context, so the singleton
     * does not hold a shorter-lived context.
     */
    private StorageAccessManager(Context context) {
        contentResolver = context.getContentResolver();
        onTraversing = false;
    }

    /**
     * A null argument does nothing, which lets finally blocks close whatever was or was not
     * opened. Checked exceptions from close are dropped, but a RuntimeException is rethrown.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Exception exception) {
            /* ignore exception */
        }
    }

    /**
     * A tree URI becomes the URI that lists the children of the tree's root document, which both
     * query and getDocumentMetadata then use. A URI that already ends in "children" is returned
     * unchanged.
     */
    private Uri convertToChildrenUri(Uri uri) {

        Uri returnUri = uri;
        if (!isChildrenUri(uri)) {
            final String docId = DocumentsContract.getTreeDocumentId(uri);
            returnUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId);
        }
        return returnUri;
    }

    /**
     * Only the last path segment is checked; a URI with no path segments counts as not a children
     * URI.
     */
    private boolean isChildrenUri(Uri uri) {
        final List<String> paths = uri.getPathSegments();

        if (paths.size() < 1) {
            return false;
        }

        return PATH_CHILDREN.equals(paths.get(paths.size() - 1));
    }

    /**
     * Breadth-first walk: visitor is a queue from which each directory URI is taken at the head
     * and queried, and subdirectories found there are appended to the tail. Each file is opened
     * read-only, its fd is detached into arr_fd, and every 20 fds the array goes to the callback,
     * which then owns them. Example: 45 files give calls after the 20th and 40th, then a final
     * call with 5 fds and 15 slots of -1, and 45 is returned. The count includes fds later closed
     * in finally after a stop or an exception.
     */
    private int traverse(Uri uri, StorageAccessCallback callback) {
        int[] arr_fd = new int[SIZE_FOR_FD_BUFFER];
        Uri root_Url = convertToChildrenUri(uri);
        List<Uri> visitor = new LinkedList<>();
        visitor.add(root_Url);
        SDKLogger.debugLog(TAG, "updateDirectoryEntries " + uri.toString());
        // Unused slots hold -1 so the callback can tell where a partial batch ends.
        Arrays.fill(arr_fd, -1);
        int filled_fd = 0, total_opended_fds = 0;

        Cursor cursor = null;
        ParcelFileDescriptor pfd = null;
        try {
            while (true) {
                // Checked before each directory, so stopTraverse ends the walk between queries.
                if (!onTraversing) {
                    SDKLogger.normalLog(TAG, "stop to traverse for list scan");
                    break;
                }

                if (visitor.isEmpty()) {
                    SDKLogger.debugLog(TAG, "complete to traverse for list scan");
                    break;
                }

                //remove request from visitor for scan
                Uri currentUri = visitor.remove(0);
                // The previous directory's cursor is closed before it is replaced; the last cursor
                // is closed in finally.
                closeQuietly(cursor);
                cursor = contentResolver.query(currentUri,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                        null, null, null);

                // A directory the provider cannot list is skipped, and the walk goes on with the
                // rest of the queue.
                if (cursor == null) {
                    SDKLogger.normalLog(TAG, "cursor is null while traversing: " + Uri.decode(currentUri.toString()));
                    continue;
                }

                while (onTraversing && cursor.moveToNext()) {
                    final String documentId = cursor.getString(0);
                    final String mime = cursor.getString(1);
                    cursor.getString(2);
                    // Built from the original tree uri and the entry's document ID: for a
                    // directory this is the URI queried later, and for a file it is the URI
                    // opened.
                    final Uri entryUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);

                    // Directories are queued rather than opened, so only files reach the callback.
                    if (mime.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                        visitor.add(entryUri);
                        continue;
                    }

                    pfd = contentResolver.openFileDescriptor(entryUri, "r");

                    if (pfd == null) {
                        SDKLogger.normalLog(TAG, "descriptor is null: " + Uri.decode(entryUri.toString()));
                        continue;
                    }

                    // From here the raw fd must be closed either by the callback or by the finally
                    // block.
                    total_opended_fds++;
                    arr_fd[filled_fd++] = pfd.detachFd();
                    if (filled_fd == SIZE_FOR_FD_BUFFER) {
                        // initialize fd count of arr_fd
                        filled_fd = 0;
                        // The callback gets the same array object on every call and takes
                        // ownership of all 20 fds in it; the array is then reset to -1 for the
                        // next batch.
                        int result = callback.onAccess(STATE_OPENED, arr_fd);
                        Arrays.fill(arr_fd, -1);
                        // -100: callback requested to stop passing descriptors of this directory
                        if (result == -100) {
                            // This skips only the remaining entries of the current directory,
                            // including subdirectories not yet read from it. Directories already
                            // in the queue are still walked.
                            break;
                        }
                    }
                    // Closing the emptied wrapper after detachFd leaves the detached fd open;
                    // clearing pfd keeps finally from closing the wrapper a second time.
                    closeQuietly(pfd);
                    pfd = null;
                }
            }

            // A final partial batch is delivered only if the walk was not stopped. Resetting
            // filled_fd hands those fds to the callback so finally leaves them open.
            if (onTraversing && filled_fd > 0) {
                filled_fd = 0;
                callback.onAccess(STATE_OPENED, arr_fd);
            }
        } catch(Throwable tr) {
            // Any exception ends the whole walk; it is only logged, and the count reached so far
            // is returned.
            SDKLogger.normalLog(TAG, "exception while traverse" + tr.getMessage());
        } finally {
            closeQuietly(pfd);
            closeQuietly(cursor);
            // Fds left in the buffer after a stop or an exception are wrapped with adoptFd so that
            // closing the wrapper closes them.
            for (int i = 0; i < filled_fd; i++) {
                closeQuietly(ParcelFileDescriptor.adoptFd(arr_fd[i]));
            }
        }
        return total_opended_fds;
    }

    /**
     * singleton 으로 this 를 할당하여 외부에서 getInstance() 로 접근
     */
    public static void initialize(Context context) {
        // A null context is rejected before locking. Calls after the first successful one change
        // nothing, so a later context never replaces the first.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        if (INSTANCE == null) {
            synchronized (StorageAccessManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new StorageAccessManager(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Clears the shared instance under the same lock that initialize uses, so a later initialize
     * builds a new instance.
     */
    public void destroy() {
        synchronized (StorageAccessManager.class) {
            StorageAccessManager.INSTANCE = null;
        }
    }

    /**
     * Returns null until initialize has run, and again after destroy.
     */
    public static StorageAccessManager getInstance() {
        return INSTANCE;
    }

    public void initTraverse() {
        this.onTraversing = true;
    }

    public void stopTraverse() {
        this.onTraversing = false;
    }

    /**
     * Get file's count from entered uri using meta data
     * @param uri 파일 갯수를 확인하고자 하는 대상 uri
     * @return long 타입 값으로 파일 갯수를 반환함 (성공 시 count, 실패 시 -1)
     */
    public long getFilesCount(Uri uri) {
        // Stays -1 when the provider returns no metadata or when any call throws.
        long fileCount = -1;

        if (uri == null) {
            SDKLogger.normalLog(TAG, "getFilesCount: Parameter uri is null");
            throw new IllegalArgumentException("Invalid Parameter. Uri cannot be null.");
        }
        try {
            // Metadata is read from the children URI of the tree's root.
            final Uri convertedUri = convertToChildrenUri(uri);
            Bundle document_meta = DocumentsContract.getDocumentMetadata(contentResolver, convertedUri);
            if (document_meta != null) {
                // Bundle.getLong returns 0 when the provider supplies no tree count.
                fileCount = document_meta.getLong(DocumentsContract.METADATA_TREE_COUNT);
            }
        } catch(Throwable tr) {
            SDKLogger.normalLog(TAG, "Exception on getFilesCount: " + tr.getMessage());
        }

        return fileCount;
    }

    /**
     *  Uri 를 읽기 모드로 열어 detach 된 FD 값을 리턴함 (실패 시 -1)
     */
    public int openFile(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Invalid Parameter. Cannot be null.");
        }

        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = contentResolver.openFileDescriptor(uri, "r");
            if (descriptor == null) {
                Log.e(TAG, "Cannot open, uri("+ uri.toString() + ").");
                return -1;
            }
            // detachFd leaves the fd open and owned by the caller; the close in finally then
            // releases only the emptied wrapper.
            return descriptor.detachFd();
        } catch (Throwable tr) {
            // Failures print a stack trace and fall through to the final -1.
            tr.printStackTrace();
        } finally {
            closeQuietly(descriptor);
        }
        return -1;
    }

    /**
     * 제공 받은 Tree Uri 집합에 접근하여 performScan 을 위해 필요한 fd_descriptor 를 반환 받기 위함
     * @param uri      root 정보를 갖고 있는 Tree Uri
     * @param callback  fd_arr 전달을 위한 콜백
     * @return          전달한 fd 갯수 반환 (traversing 이 중지된 상태면 0)
     */
    public int startTraverse(Uri uri, StorageAccessCallback callback) {
        if (uri == null || callback == null) {
            throw new IllegalArgumentException("Invalid Parameter. Cannot be null.");
        }
        // Without a prior initTraverse nothing is opened and 0 is returned.
        if (!onTraversing) {
            return 0;
        }
        return traverse(uri, callback);
    }
}
