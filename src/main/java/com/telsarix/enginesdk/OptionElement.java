/*
 * Holds the SDK's runtime options: memory-check use, interval and target files, error reporting,
 * hooking check, and the hooking signature settings of handler, random string, timeout and timeout
 * callback. Callers fill an OptionElement.Builder and call build. build validates the signature
 * settings when TDS availability is on, then copies the builder's fields into a new instance that
 * exposes getters only. It also stores that instance in the static INSTANCE, so each build
 * replaces the options reached through INSTANCE.
 */
package com.telsarix.enginesdk;

import android.os.Handler;

/** @noinspection unused*/
public class OptionElement {

    /**
     * Defaults: memory check off with a 600-second interval and no targets, error reporting on,
     * TDS off, a 10000 ms timeout, hooking check on.
     */
    public static class Builder {
        Handler handler;

        private boolean useMemCheck = false;
        private int memCheckIntervals = 60 * 10;
        private String[] memCheckTargets = null;
        private int useErrorReport = 1;
        private boolean isAvailableTDS = false;
        private String random = null;
        private int timeOut = 10000;
        private Runnable timeOutRunnable = null;
        private boolean useHookingCheck = true;

        public OptionElement build() throws InstantiationException
        {
            // random, handler and timeOutRunnable are required only when TDS availability is
            // enabled; otherwise any of them may stay null.
            if (this.isAvailableTDS) {
                if (this.random == null) {
                    throw new InstantiationException("random is null for signature, set random string");
                }

                if (this.handler == null) {
                    throw new InstantiationException("handler is null for signature, set handler");
                }

                if (this.timeOutRunnable == null) {
                    throw new InstantiationException("timeOutRunnable is null for signature, set timeOutRunnable");
                }
            }

            // The built options are published here, where the engine and AHLOHAClient read them.
            OptionElement element = new OptionElement(this);
            // The last build wins; instances from earlier builds still work for code holding them
            // but are no longer in INSTANCE.
            INSTANCE = element;
            return element;
        }

        public Builder setHandler(Handler handler)
        {
            this.handler = handler;
            return this;
        }

        public Builder setHookingCheck(boolean isHookingCheck)
        {
            this.useHookingCheck = isHookingCheck;
            return this;
        }

        /**
         * Example: 3 becomes 5, 900 becomes 600, and 30 stays 30.
         */
        public Builder setMemCheckIntervals(int secondUnit)
        {
            // clamp to the range 5..600 seconds
            if (secondUnit < 5) {
                secondUnit = 5;
            }
            else if (secondUnit > 60 * 10) {
                secondUnit = 60 * 10;
            }

            this.memCheckIntervals = secondUnit;
            return this;
        }

        public Builder setRandomForHooking(String random)
        {
            this.random = random;
            return this;
        }

        public Builder setTDSAvailabilityForHooking(boolean isAvailableTDS)
        {
            this.isAvailableTDS = isAvailableTDS;
            return this;
        }

        public Builder setTargetFiles(String[] fileNames)
        {
            // Stores the caller's array reference as is, so later changes to that array show
            // through getMemCheckTargets.
            this.memCheckTargets = fileNames;
            return this;
        }

        public Builder setTimeOutForHooking(int second)
        {
            // Converts seconds to milliseconds in int arithmetic, so 15 gives 15000; a value above
            // 2147483 seconds overflows the product.
            this.timeOut = second * 1000;
            return this;
        }

        public Builder setTimeOutRunnable(Runnable timeOutRunnable)
        {
            this.timeOutRunnable = timeOutRunnable;
            return this;
        }

        public Builder setUseErrorReport(boolean isUseErrorReport)
        {
            // Stored as 1 or 0; getUseErrorReport reports true only for 1.
            this.useErrorReport = (isUseErrorReport ? 1 : 0);
            return this;
        }

        public Builder setUseMemCheck(boolean isUseMemCheck)
        {
            this.useMemCheck = isUseMemCheck;
            return this;
        }
    }

    public Handler getHandler()
    {
        return this.handler;
    }

    public int getMemCheckIntervals()
    {
        return this.memCheckIntervals;
    }

    public String[] getMemCheckTargets()
    {
        return this.memCheckTargets;
    }

    public int getMemCheckTid()
    {
        // Is -17 for built instances and 0 for ones made with the no-arg constructor, since no
        // setter exists.
        return OptionElement.this.memCheckTid;
    }

    public String getRandom()
    {
        return this.random;
    }

    public boolean getTDSAvailability()
    {
        // isAvailableTDS holds 1 or 0 from the builder's boolean, so only 1 reads as true here.
        return (this.isAvailableTDS > 0);
    }

    public int getTimeOut()
    {
        return this.timeOut;
    }

    public Runnable getTimeOutRunnable()
    {
        return this.timeOutRunnable;
    }

    public boolean getUseErrorReport()
    {
        return (this.useErrorReport == 1);
    }

    public boolean getUseHookingCheck()
    {
        return this.useHookingCheck;
    }

    public boolean getUseMemCheck()
    {
        return this.useMemCheck;
    }
    
    Handler handler;

    int memCheckIntervals;
    int memCheckTid;
    String[] memCheckTargets;
    private int useErrorReport;
    private int isAvailableTDS;
    private String random;
    private int timeOut;
    private Runnable timeOutRunnable;
    boolean useHookingCheck = true;
    boolean useMemCheck;

    /**
     * The options of the last Builder.build(), read by the engine and by AHLOHAClient.
     */
    static OptionElement INSTANCE;

    /**
     * Leaves every field at its Java default except useHookingCheck, which starts true;
     * memCheckTid stays 0 here.
     */
    OptionElement()
    {}
    
    private OptionElement(Builder builder)
    {
        this.handler = builder.handler;

        this.useMemCheck = builder.useMemCheck;
        this.memCheckIntervals = builder.memCheckIntervals;
        this.memCheckTargets = builder.memCheckTargets;

        this.useErrorReport = builder.useErrorReport;

        // The boolean is stored as 1 or 0.
        this.isAvailableTDS = (builder.isAvailableTDS ? 1 : 0);
        this.random = builder.random;

        this.timeOut = builder.timeOut;
        this.timeOutRunnable = builder.timeOutRunnable;

        this.useHookingCheck = builder.useHookingCheck;

        this.memCheckTid = -17;
    }

}
