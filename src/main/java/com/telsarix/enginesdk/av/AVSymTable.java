/*
 * Fills the shared array ST.n with class, field and method names, each at a fixed index, so that
 * other code can find a member's run-time name by number. For each data class it builds an
 * instance whose fields hold distinct marker values. It then walks the declared fields by
 * reflection and matches each field's current value against those markers to learn which field
 * name belongs at which index. For the builder and manager types, anonymous subclasses tag their
 * overrides with STIndex annotations, and the names of the annotated methods are recorded instead.
 * ST.n must exist before set() runs, and setName refuses to write an index twice, so a second call
 * against an already filled array fails at index 0.
 */
package com.telsarix.enginesdk.av;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;
import com.telsarix.enginesdk.SymIndex;
import com.telsarix.enginesdk.mdti.ThreatAppInfo;
import com.telsarix.enginesdk.scoped_storage.StorageAccessCallback;
import com.telsarix.enginesdk.scoped_storage.StorageAccessManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * @description : Symbol Table
 */
public class AVSymTable {
    /**
     * Builds the whole table in one pass. Inside each try block, any failure, including a
     * duplicate index from setName, is rethrown as InstantiationException naming the class. The
     * class-name writes and the annotation loops sit outside the try blocks, so a clash there
     * escapes as the IllegalArgumentException itself.
     */
    public static void set() throws InstantiationException {

        // class ScanElement's utility symbols
        setName(0, ScanElement.class.getName());
        {
            // The marker values are chosen so that no two fields of the same type hold the same
            // value. For example, scanScope is 100 and cloudScanType is 101, so the int field that
            // reads back as 101 is recorded at index 4. Fields left at 0, false or null should
            // stay clear of the integer and object tests, because every integer marker is 100 or
            // above and object fields are compared by identity.
            ScanElement utils = new ScanElement();
            // The context and the handler are matched with ==, so any fresh instance identifies
            // its field, whatever its contents.
            utils.context = new DummyContext();
            utils.scanScope = 100;
            utils.recursiveScanOn = true;
            utils.cloudScanType = 101;
            utils.handler = new Handler(Looper.getMainLooper());
            utils.cloudExtScanOn = false;
            utils.targetType = 102;
            utils.operationFlag = 103;

            try {
                // getDeclaredFields covers only fields declared by this class, not inherited ones.
                // It promises no order, which is why fields are identified by value rather than by
                // position.
                for (Field field : ScanElement.class.getDeclaredFields()) {
                    // Needed so that private fields can be read with field.get.
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    // field.get boxes primitive fields into wrapper objects, so ints and booleans
                    // are compared with equals on a boxed marker. Object fields use == instead.
                    // The first test that matches in the else-if chain decides the index.
                    if (obj == utils.context) {
                        setName(1, field.getName());

                    } else if (Integer.valueOf(utils.scanScope).equals(obj)) {
                        setName(2, field.getName());

                    } else if (Boolean.valueOf(utils.recursiveScanOn).equals(obj)) {
                        setName(3, field.getName());

                    } else if (Integer.valueOf(utils.cloudScanType).equals(obj)) {
                        setName(4, field.getName());

                    } else if (obj == utils.handler) {
                        setName(5, field.getName());

                    } else if (Boolean.valueOf(utils.cloudExtScanOn).equals(obj)) {
                        setName(6, field.getName());

                    } else if (Integer.valueOf(utils.targetType).equals(obj)) {
                        setName(148, field.getName());

                    } else if (Integer.valueOf(utils.operationFlag).equals(obj)) {
                        setName(178, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of ScanElement, " + e.toString());
            }
        }

        // class ListScanElement's utility symbols
        setName(7, ListScanElement.class.getName());
        {
            ListScanElement utils = new ListScanElement();
            utils.appScope = 100;
            // A freshly generated random string is a distinct String object, so the == test below
            // picks out just this field.
            utils.targetDir = SDKUtils.randomString(10);
            utils.fileCollector = new FileCollector();
            // An empty Uri array still has its own identity, and array equals compares references,
            // so only the field holding this exact array matches.
            utils.targetTreeUris = new Uri[0];
            utils.storageAccessManager = new StorageAccessManager();
            utils.optionThreatScan = 101;
            utils.scanMalware = 102;

            try {
                for (Field field : ListScanElement.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    // Indices in this block are not contiguous. appScope and targetDir take 8 and
                    // 9, while the other members take numbers from 147 to 161.
                    if (Integer.valueOf(utils.appScope).equals(obj)) {
                        setName(8, field.getName());

                    } else if (obj == utils.targetDir) {
                        setName(9, field.getName());

                    } else if (utils.fileCollector.equals(obj)) {
                        setName(150, field.getName());

                    } else if (utils.targetTreeUris.equals(obj)) {
                        setName(151, field.getName());

                    } else if (utils.storageAccessManager.equals(obj)) {
                        setName(147, field.getName());

                    } else if (Integer.valueOf(utils.optionThreatScan).equals(obj)) {
                        setName(160, field.getName());

                    } else if (Integer.valueOf(utils.scanMalware).equals(obj)) {
                        setName(161, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of ListScanElement, " + e.toString());
            }
        }

        // class SingleScanElement's utility symbols
        setName(10, SingleScanElement.class.getName());
        {
            SingleScanElement utils = new SingleScanElement();
            utils.target = SDKUtils.randomString(10);
            utils.pkgName = SDKUtils.randomString(11);
            utils.isInstalled = false;
            // fd is 1, which differs from every other marker in this class. The only other
            // non-object field is the boolean isInstalled, which a Boolean cannot confuse with an
            // Integer.
            utils.fd = 1;

            try {
                for (Field field : SingleScanElement.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    if (obj == utils.target) {
                        setName(11, field.getName());

                    } else if (obj == utils.pkgName) {
                        setName(12, field.getName());

                    } else if (Boolean.valueOf(utils.isInstalled).equals(obj)) {
                        setName(13, field.getName());

                    } else if (Integer.valueOf(utils.fd).equals(obj)) {
                        setName(153, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of SingleScanElement, " + e.toString());
            }
        }

        // class ListScanResult's utility symbols
        setName(14, ListScanResult.class.getName());
        {
            // The list holds one MalwareInfo element, and the detectedList field is then matched
            // by list identity.
            ArrayList<MalwareInfo> list = new ArrayList<>();
            list.add(new MalwareInfo());

            ListScanResult utils = new ListScanResult();
            utils.detectedList = list;
            utils.totalCnt = 100;
            utils.completedCnt = 101;
            utils.detectedCnt = 102;
            utils.threatAppCnt = 103;
            utils.threatAppReportCnt = 104;

            // add ThreatAppInfo
            ArrayList<ThreatAppInfo> threatAppInfoList = new ArrayList<>();
            threatAppInfoList.add(new ThreatAppInfo());
            utils.threatAppInfoList = threatAppInfoList;

            try {
                for (Field field : ListScanResult.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    // Index order does not follow field order: the list takes 18 while the three
                    // counts that follow take 15 to 17.
                    if (obj == utils.detectedList) {
                        setName(18, field.getName());

                    } else if (Integer.valueOf(utils.totalCnt).equals(obj)) {
                        setName(15, field.getName());

                    } else if (Integer.valueOf(utils.completedCnt).equals(obj)) {
                        setName(16, field.getName());

                    } else if (Integer.valueOf(utils.detectedCnt).equals(obj)) {
                        setName(17, field.getName());

                    } else if (Integer.valueOf(utils.threatAppCnt).equals(obj)) {
                        setName(162, field.getName());

                    } else if (Integer.valueOf(utils.threatAppReportCnt).equals(obj)) {
                        setName(163, field.getName());

                    } else if (obj == utils.threatAppInfoList) {
                        setName(164, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of ListScanResult, " + e.toString());
            }
        }

        // class MalwareInfo's utility symbols
        setName(19, MalwareInfo.class.getName());
        {
            MalwareInfo utils = new MalwareInfo();
            utils.signatureId = 100;
            utils.signatureName = SDKUtils.randomString(10);
            // A long marker boxes to Long, and Long.equals is false for any Integer. So
            // signatureNameId at 101L cannot be confused with an int field that also holds 101.
            utils.signatureNameId = 101L;
            utils.malwareType = 102;
            utils.fileType = 103;
            utils.detectScope = 104;
            utils.filePath = SDKUtils.randomString(11);
            utils.pkgName = SDKUtils.randomString(12);
            utils.detectDepth = 105;
            utils.detectScanner = 106;

            try {
                for (Field field : MalwareInfo.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    if (Integer.valueOf(utils.signatureId).equals(obj)) {
                        setName(20, field.getName());

                    } else if (obj == utils.signatureName) {
                        setName(21, field.getName());

                    } else if (Long.valueOf(utils.signatureNameId).equals(obj)) {
                        setName(22, field.getName());

                    } else if (Integer.valueOf(utils.malwareType).equals(obj)) {
                        setName(23, field.getName());

                    } else if (Integer.valueOf(utils.fileType).equals(obj)) {
                        setName(24, field.getName());

                    } else if (Integer.valueOf(utils.detectScope).equals(obj)) {
                        setName(25, field.getName());

                    } else if (obj == utils.filePath) {
                        setName(26, field.getName());

                    } else if (obj == utils.pkgName) {
                        setName(27, field.getName());

                    } else if (Integer.valueOf(utils.detectDepth).equals(obj)) {
                        setName(28, field.getName());

                    } else if (Integer.valueOf(utils.detectScanner).equals(obj)) {
                        setName(29, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of MalwareInfo, " + e.toString());
            }
        }

        // interface FileState's symbols
        setName(30, FileState.class.getName());
        // Only the nested Builder type's name is recorded here. Its method names come from the
        // annotated overrides below.
        setName(31, FileState.Builder.class.getName());
        {
            // The anonymous builder exists only to carry STIndex tags on its overrides. Every
            // setter returns this and build returns null, so none of them does any work.
            FileState.Builder builder = new FileState.Builder() {
                @Override
                @SymIndex.STIndex(index = 32)
                public FileState.Builder setPath(String path) {
                    return this;
                }

                @Override
                @SymIndex.STIndex(index = 33)
                public FileState.Builder setDepth(int depth) {
                    return this;
                }

                @Override
                @SymIndex.STIndex(index = 34)
                public FileState.Builder setFileType(int fileType) {
                    return this;
                }

                @Override
                @SymIndex.STIndex(index = 35)
                public FileState.Builder setScanResult(int scanResult) {
                    return this;
                }

                @Override
                @SymIndex.STIndex(index = 36)
                public FileState.Builder setTaskResult(int taskResult) {
                    return this;
                }

                @Override
                @SymIndex.STIndex(index = 37)
                public FileState build() {
                    return null;
                }
            };

            // The calls exercise each annotated method once. Their results are discarded; the
            // names are read by the loop below, not by these calls.
            builder.setPath(SDKUtils.randomString(10));
            builder.setFileType(100);
            builder.setScanResult(101);
            builder.setDepth(102);
            builder.setTaskResult(103);
            builder.build();

            // read the indices from the annotated methods of the anonymous builder
            for (Method method : builder.getClass().getDeclaredMethods()) {
                method.setAccessible(true);
                SymIndex.STIndex stIndex = method.getAnnotation(SymIndex.STIndex.class);
                if (stIndex != null) {
                    setName(stIndex.index(), method.getName());
                }
            }
        }

        // class SendingFileProperties's utility symbols
        setName(38, SendingFileProperties.class.getName());
        {
            SendingFileProperties utils = new SendingFileProperties();
            utils.path = SDKUtils.randomString(10);
            utils.fileType = 100;

            try {
                for (Field field : SendingFileProperties.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    if (obj == utils.path) {
                        setName(39, field.getName());

                    } else if (Integer.valueOf(utils.fileType).equals(obj)) {
                        setName(40, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of SendingFileProperties, " + e.toString());
            }
        }

        // StorageAccessManager's symbols
        setName(142, StorageAccessManager.class.getName());
        {
            // Same pattern as the builder: the stub overrides carry indices 143 to 146, and the
            // loop below reads them back.
            StorageAccessManager storageAccessManager = new StorageAccessManager() {
                @Override
                @SymIndex.STIndex(index = 143)
                public int startTraverse(Uri uri, StorageAccessCallback callback) { return 0;}

                @Override
                @SymIndex.STIndex(index = 144)
                public void stopTraverse() { }

                @Override
                @SymIndex.STIndex(index = 145)
                public void initTraverse() { }

                @Override
                @SymIndex.STIndex(index = 146)
                public long getFilesCount(Uri srcUri) { return 0L; }
            };

            // The stubs ignore their arguments and return constants, so the Uri here and the null
            // passed to getFilesCount reach no real traversal.
            storageAccessManager.startTraverse(Uri.parse("/sdcard"), new StorageAccessCallback() {
                @Override
                public int onAccess(int i, Object obj) {
                    return 0;
                }
            });
            storageAccessManager.getFilesCount(null);
            storageAccessManager.initTraverse();
            storageAccessManager.stopTraverse();

            // read the indices from the annotated methods of the anonymous manager
            for (Method method : storageAccessManager.getClass().getDeclaredMethods()) {
                method.setAccessible(true);
                SymIndex.STIndex stIndex = method.getAnnotation(SymIndex.STIndex.class);
                if (stIndex != null) {
                    setName(stIndex.index(), method.getName());
                }
            }
        }

        // FileCollector's symbols
        setName(149, FileCollector.class.getName());

        // StorageAccessCallback's symbols
        setName(152, StorageAccessCallback.class.getName());

        // EntryRegistry's symbols
        setName(157, EntryRegistry.class.getName());
        {
            // These calls go to EntryRegistry's own static methods. The indices then come from
            // STIndex annotations on its own declared methods rather than on a subclass.
            EntryRegistry.add(1L, SDKUtils.randomString(10));
            EntryRegistry.clear();

            // A duplicate index from these annotations escapes as IllegalArgumentException,
            // because this loop has no try block.
            for (Method method : EntryRegistry.class.getDeclaredMethods()) {
                method.setAccessible(true);
                SymIndex.STIndex stIndex = method.getAnnotation(SymIndex.STIndex.class);
                if (stIndex != null) {
                    setName(stIndex.index(), method.getName());
                }
            }
        }

        // ThreatAppInfo's symbols
        setName(165, ThreatAppInfo.class.getName());
        {
            // Markers are spread so that each int, long, String and array field is told apart.
            // category to detectType take 100 to 102, appType takes 103, and severity takes 105.
            // The field name at index 166 is the one holding the first random string.
            ThreatAppInfo utils = new ThreatAppInfo();
            utils.packageName = SDKUtils.randomString(5);
            utils.category = 100;
            utils.versionCode = 101;
            utils.installer = SDKUtils.randomString(6);
            utils.detectType = 102;
            // permissionList is matched by array identity. Its element 103 does not clash with
            // appType's 103, because the field value is the array, not an Integer.
            utils.permissionList = new int[] { 103 };
            utils.appType = 103;
            utils.apkPath = SDKUtils.randomString(7);
            // certHash boxes to Long 104, which no Integer field can equal, so it lands at index
            // 179 alone.
            utils.certHash = 104L;
            utils.severity = 105;

            try {
                for (Field field : ThreatAppInfo.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(utils);
                    if (obj == utils.packageName) {
                        setName(166, field.getName());

                    } else if (Integer.valueOf(utils.category).equals(obj)) {
                        setName(167, field.getName());

                    } else if (Integer.valueOf(utils.versionCode).equals(obj)) {
                        setName(168, field.getName());

                    } else if (obj == utils.installer) {
                        setName(169, field.getName());

                    } else if (Integer.valueOf(utils.detectType).equals(obj)) {
                        setName(170, field.getName());

                    } else if (obj == utils.permissionList) {
                        setName(171, field.getName());

                    } else if (Integer.valueOf(utils.appType).equals(obj)) {
                        setName(172, field.getName());

                    } else if (obj == utils.apkPath) {
                        setName(173, field.getName());

                    } else if (Long.valueOf(utils.certHash).equals(obj)) {
                        setName(179, field.getName());
                    } else if (Integer.valueOf(utils.severity).equals(obj)) {
                        setName(180, field.getName());
                    }
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of ThreatAppInfo, " + e.toString());
            }
        }
    }

    /**
     * Writes a name into ST.n exactly once per index. For example, setName(2, "x") fills an empty
     * slot 2, and any later call with index 2 throws IllegalArgumentException naming the index and
     * the new name. If ST.n has not been created, it throws IllegalStateException. An index past
     * the array's end fails with the usual array bounds exception.
     */
    private static void setName(int index, String name) {
        if (ST.n != null) {
            // An occupied slot means two symbols were given the same index. The call fails instead
            // of overwriting, so no earlier entry is lost.
            if (ST.n[index] == null) {
                ST.n[index] = name;
            } else {
                throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + " is already used.");
            }
        } else {
            throw new IllegalStateException("ST.n was not created ");
        }
    }
}
