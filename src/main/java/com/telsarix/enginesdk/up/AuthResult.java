/*
 * Holds an authentication outcome: a result code, the remaining days and a profile directory path,
 * with getters that reinterpret the remaining days according to the result code. No constructor
 * sets suarezRet, so it stays 0 unless it is assigned directly.
 */
package com.telsarix.enginesdk.up;

public class AuthResult {
    protected int ret;
    protected int remainDays;
    protected String profileDirPath;
    protected int suarezRet;

    /**
     * The package-private no-arg constructor lets UPSymTable build an instance and fill its fields
     * directly.
     */
    AuthResult() {}

    public AuthResult(int ret, int remainDays, String profileDirPath) {
        this.ret = ret;
        this.remainDays = remainDays;
        this.profileDirPath = profileDirPath;
    }

    public int getAvailableDays() {
        return getAvailableDays(this.ret);
    }

    /**
     * Codes 51 to 54 yield remainDays when it is not negative, code 55 yields -1043, and any other
     * code yields -1. Example: ret 52 with remainDays -3 gives -1.
     */
    protected int getAvailableDays(int ret) {
        int days = -1;
        switch (ret) {
            case 51:
            case 52:
            case 53:
            case 54:
                if (remainDays >= 0) {
                    days = remainDays;
                }
                break;
            case 55:
                days = -1043;
                break;
        }
        return days;
    }

    public String getProfileDirPath() {
        return this.profileDirPath;
    }

    public int getRemainDays() {
        return this.getRemainDays(this.ret);
    }

    /**
     * A negative remainDays becomes 0 except under code 55, which passes it through. Example: ret
     * 55 with remainDays -3 gives -3, while ret 51 with remainDays -3 gives 0.
     */
    protected int getRemainDays(int ret) {
        if (ret != 55 && remainDays < 0) {
            return 0;
        }

        return this.remainDays;
    }

    public int getResult() {
        return this.ret;
    }

    public int getSuarezRet() {
        return this.suarezRet;
    }
}
