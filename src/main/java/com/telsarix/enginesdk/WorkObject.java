package com.telsarix.enginesdk;

import common.util.hash.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public abstract class WorkObject {
    private byte[] equalValue;
    private boolean duplicatable;
    private boolean sharable;
    private long timeOutValue;

    protected static class Result {
        public final int retValue;
        final Object resultObject;

        /**
         * Carries no result object. This constructor is package-private, for the manager's own
         * codes.
         */
        Result(int retValue) {
            this.retValue = retValue;
            this.resultObject = null;
        }

        public Result(int retValue, Object resultObject) {
            this.retValue = retValue;
            this.resultObject = resultObject;
        }
    }

    /**
     * @param duplicatable when true, operation will be done even if there is a same operation already registered
     * @param sharable     when true, share the result with the duplicated operation
     */
    protected WorkObject(boolean duplicatable, boolean sharable, long timeOutValue) {
        // No hash is kept, so this object never equals another and is never treated as a
        // duplicate.
        this.duplicatable = duplicatable;
        this.sharable = sharable;
        this.timeOutValue = timeOutValue;
        this.equalValue = null;
    }

    /**
     * vars are serialized in order and hashed. The same runtime class with the same arguments in
     * the same order counts as equal for duplicate checks and result sharing.
     */
    protected WorkObject(boolean duplicatable, boolean sharable, long timeOutValue, Object... vars) {
        this.duplicatable = duplicatable;
        this.sharable = sharable;
        this.timeOutValue = timeOutValue;

        byte[] bytes;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            for (Object object : vars) {
                if (object instanceof Serializable) {
                    oos.writeObject(object);
                } else {
                    // A non-serializable argument is rethrown below. Any other failure, including
                    // the NullPointerException from a null argument, leaves equalValue null.
                    throw new IllegalArgumentException(object.getClass() + " is not serializable");
                }
            }

            bytes = baos.toByteArray();
            equalValue = HashUtil.hash(bytes);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            equalValue = null;
        }
    }

    /**
     * @return 0 canceled
     */
    protected abstract int cancel();

    /**
     * called after hand over the work result
     */
    protected abstract void done(Result retValue);

    /**
     * @return this object is same to the other object or not
     */
    boolean equals(WorkObject other) {
        // Needs a hash on this side and the exact same runtime class, so a subclass with identical
        // arguments does not match.
        if (equalValue != null && getClass().equals(other.getClass())) {
            return Arrays.equals(equalValue, other.equalValue);
        }

        return false;
    }

    /**
     * @return a timeout value as milliseconds for this work object
     */
    long getTimeOutValue() {
        return timeOutValue;
    }

    /**
     * @return this object is duplicatable or not
     */
    boolean isDuplicatable() {
        return duplicatable;
    }

    /**
     * @return this object is sharable or not
     */
    boolean isSharable() {
        return sharable;
    }

    /**
     * @return a return value
     */
    protected abstract Result start();

}
