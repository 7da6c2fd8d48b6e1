/*
 * Records the runtime names of AuthElement, AuthResult, UpdateElement, UpdateResult and
 * CallbackInfo, their fields and UpdateElement's methods at fixed indices of the shared string
 * array ST.n. Field names are found by giving a throwaway instance distinct sentinel values and
 * matching each reflected field's value back to its sentinel. Method names come from STIndex
 * annotations on an anonymous subclass. ST.n must exist before set runs, and because setName
 * refuses to overwrite an index, set succeeds only once per array. An exception inside a
 * field-matching block, including a taken index, is rethrown as InstantiationException, while the
 * class-name and method steps throw directly.
 */
package com.telsarix.enginesdk.up;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;
import com.telsarix.enginesdk.SymIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UPSymTable {

    public static void set() throws InstantiationException {
        // Each class name is registered before its fields. A taken index here throws
        // IllegalArgumentException directly.
        UPSymTable.setName(106, AuthElement.class.getName());
        AuthElement dummyAuthElement = new AuthElement();
        // Strings are matched by identity with ==, so only the field holding this exact random
        // object matches, even if two random strings have equal contents.
        dummyAuthElement.licenseNum = SDKUtils.randomString(10);
        dummyAuthElement.profileDirPath = SDKUtils.randomString(10);
        // abi's initializer value is replaced so that abi also holds a unique sentinel.
        dummyAuthElement.abi = SDKUtils.randomString(10);
        // Numbers are matched with boxed equals: 104 boxes to an Integer and 105 to a Long, so
        // countryCode and timeOutValue cannot match each other.
        dummyAuthElement.countryCode = 104;
        dummyAuthElement.timeOutValue = 105;
        try {
            // A field that holds no sentinel gets no name; for example, the static
            // DEFAULT_COUNTRY_CODE holds 82 and matches nothing.
            for (Field field : AuthElement.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(dummyAuthElement);
                if (value == dummyAuthElement.licenseNum) {
                    UPSymTable.setName(107, field.getName());
                } else if (value == dummyAuthElement.profileDirPath) {
                    UPSymTable.setName(108, field.getName());
                } else if (value == dummyAuthElement.abi) {
                    UPSymTable.setName(111, field.getName());
                } else if (Integer.valueOf(dummyAuthElement.countryCode).equals(value)) {
                    UPSymTable.setName(110, field.getName());
                } else if (Long.valueOf(dummyAuthElement.timeOutValue).equals(value)) {
                    UPSymTable.setName(109, field.getName());
                }
            }
        } catch (Throwable tr) {
            throw new InstantiationException("Cannot get symbol of AuthElement, " + tr.toString());
        }

        UPSymTable.setName(112, AuthResult.class.getName());
        AuthResult dummyAuthResult = new AuthResult();
        // The sentinels 100, 101 and 102 are distinct, so each int field maps to one index.
        dummyAuthResult.ret = 100;
        dummyAuthResult.remainDays = 101;
        dummyAuthResult.profileDirPath = SDKUtils.randomString(10);
        dummyAuthResult.suarezRet = 102;
        try {
            for (Field field : AuthResult.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(dummyAuthResult);
                if (Integer.valueOf(dummyAuthResult.ret).equals(value)) {
                    UPSymTable.setName(113, field.getName());
                } else if (Integer.valueOf(dummyAuthResult.remainDays).equals(value)) {
                    UPSymTable.setName(114, field.getName());
                } else if (value == dummyAuthResult.profileDirPath) {
                    UPSymTable.setName(115, field.getName());
                } else if (Integer.valueOf(dummyAuthResult.suarezRet).equals(value)) {
                    UPSymTable.setName(134, field.getName());
                }
            }
        } catch (Throwable tr) {
            throw new InstantiationException("Cannot get symbol of AuthResult, " + tr.toString());
        }

        /**
         * Setting to symbol for UpdateElement
         */
        // setting to Class name symbol
        UPSymTable.setName(53, UpdateElement.class.getName());

        // An anonymous subclass lets each override carry its STIndex. An override has the same
        // name as the UpdateElement method it replaces, so the names recorded later are the base
        // class's method names.
        UpdateElement dummyUpdateElement = new UpdateElement() {
            @Override
            @SymIndex.STIndex(index=105)
            public boolean getStableEngineOption() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index=55)
            public int getCountryCode() {
                return 0;
            }

            @Override
            @SymIndex.STIndex(index=56)
            public String getAbi() {
                return null;
            }

            @Override
            @SymIndex.STIndex(index=57)
            public String getClientID() {
                return null;
            }

            @Override
            @SymIndex.STIndex(index=58)
            public int getSEOption() {
                return 0;
            }

            @Override
            @SymIndex.STIndex(index=119)
            public boolean isInsideLiveTestEnabled() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index=120)
            public boolean isEarlyAdopterEnabled() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index=131)
            public int getSelectServer() {
                return 1;
            }

            @Override
            @SymIndex.STIndex(index=132)
            public String getUpdateServerUrl() {
                return null;
            }
        };

        // invoke each overridden method once
        String digest = dummyUpdateElement.getCountryCode()
                + dummyUpdateElement.getAbi()
                + dummyUpdateElement.getClientID()
                + dummyUpdateElement.getSEOption()
                + dummyUpdateElement.getStableEngineOption()
                + dummyUpdateElement.isInsideLiveTestEnabled()
                + dummyUpdateElement.isEarlyAdopterEnabled()
                + dummyUpdateElement.getSelectServer()
                + dummyUpdateElement.getUpdateServerUrl();

        // context is matched by identity against UpdateElement's own declared fields, not against
        // fields of the subclass.
        dummyUpdateElement.context = new DummyContext();
        try {
            for (Field field : UpdateElement.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(dummyUpdateElement);

                if (value == dummyUpdateElement.context) {
                    UPSymTable.setName(54, field.getName());
                }
            }

            // Index 59 is filled with a fixed placeholder string instead of a looked-up name.
            UPSymTable.setName(59, "unused");
        } catch (Throwable tr) {
            throw new InstantiationException("Cannot get symbol of UpdateElement, " + tr.toString());
        }

        // set symbols for member function of UpdateElement
        for (Method m : dummyUpdateElement.getClass().getDeclaredMethods()) {
            // getDeclaredMethods on the anonymous class lists only its own methods; any method
            // without an STIndex is skipped.
            m.setAccessible(true);
            SymIndex.STIndex stIndex = m.getAnnotation(SymIndex.STIndex.class);
            if (stIndex != null) {
                UPSymTable.setName(stIndex.index(), m.getName());
            }
        }

        /**
         * Setting to symbol for UpdateResult
         */
        // set dummy UpdateResult for wrapping
        UPSymTable.setName(60, UpdateResult.class.getName());
        // remainDays is declared in UpdateResult's superclass, so it is searched for there; the
        // other fields are searched for in UpdateResult itself.
        UpdateResult dummyUpdateResult = new UpdateResult();
        dummyUpdateResult.authResult = 100;
        dummyUpdateResult.remainDays = 101;
        dummyUpdateResult.downCount = 102;
        dummyUpdateResult.totalDownCount = 103;
        dummyUpdateResult.copyCount = 104;
        dummyUpdateResult.totalCopyCount = 105;
        dummyUpdateResult.updatedFiles = new String[]{SDKUtils.randomString(10)};

        try {
            for (Field field : UpdateResult.class.getSuperclass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(dummyUpdateResult);

                if (Integer.valueOf(dummyUpdateResult.remainDays).equals(value)) {
                    UPSymTable.setName(62, field.getName());
                }
            }

            // The sentinels 100 to 105 are distinct. remainDays' value 101 is not tested in this
            // loop, so remainDays is named only from the superclass scan.
            for (Field field : UpdateResult.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(dummyUpdateResult);

                if (Integer.valueOf(dummyUpdateResult.authResult).equals(value)) {
                    UPSymTable.setName(61, field.getName());
                } else if (Integer.valueOf(dummyUpdateResult.downCount).equals(value)) {
                    UPSymTable.setName(63, field.getName());
                } else if (Integer.valueOf(dummyUpdateResult.totalDownCount).equals(value)) {
                    UPSymTable.setName(64, field.getName());
                } else if (Integer.valueOf(dummyUpdateResult.copyCount).equals(value)) {
                    UPSymTable.setName(65, field.getName());
                } else if (Integer.valueOf(dummyUpdateResult.totalCopyCount).equals(value)) {
                    UPSymTable.setName(66, field.getName());
                } else if (value == dummyUpdateResult.updatedFiles) {
                    UPSymTable.setName(67, field.getName());
                }
            }
        } catch(Throwable tr) {
            throw new InstantiationException("Cannot get symbol of UpdateResult, " + tr.toString());
        }

        // set symbols for CallbackInfo
        UPSymTable.setName(68, CallbackInfo.class.getName());
        // Uses the same value matching as above, with sentinels 100 to 103.
        CallbackInfo dummyCallbackInfo = new CallbackInfo();
        dummyCallbackInfo.currentDownCount = 100;
        dummyCallbackInfo.currentCopyCount = 101;
        dummyCallbackInfo.totalDownCount = 102;
        dummyCallbackInfo.totalCopyCount = 103;

        try {
            for(Field field : CallbackInfo.class.getDeclaredFields())
            {
                field.setAccessible(true);
                Object value = field.get(dummyCallbackInfo);

                if(Integer.valueOf(dummyCallbackInfo.currentDownCount).equals(value))
                {
                    UPSymTable.setName(69, field.getName());
                }
                else if(Integer.valueOf(dummyCallbackInfo.currentCopyCount).equals(value))
                {
                    UPSymTable.setName(70, field.getName());
                }
                else if(Integer.valueOf(dummyCallbackInfo.totalDownCount).equals(value))
                {
                    UPSymTable.setName(71, field.getName());
                }
                else if(Integer.valueOf(dummyCallbackInfo.totalCopyCount).equals(value))
                {
                    UPSymTable.setName(72, field.getName());
                }
            }
        } catch (Throwable tr) {
            throw new InstantiationException("Cannot get symbol of CallbackInfo," + tr.toString());
        }
    }

    /**
     * Writes name into ST.n at index. It throws IllegalStateException if the array is null and
     * IllegalArgumentException if the slot is already taken; an index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void setName(int index, String name) {
        String[] symbols = ST.n;
        if (symbols == null) {
            throw new IllegalStateException("ST.n was not created ");
        }

        if (symbols[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + name + " is already used.");
        }

        symbols[index] = name;
    }
}
