/*
 * Holds one root-check result in package-private fields, which RCSymTable assigns directly; code
 * outside the package reads them only through the getters.
 */
package com.telsarix.enginesdk.rc;

public class RootCheckInfo {

    // members
    int ruleID;
    String description;
    int detectedType;
    int reason;

    // methods
    public int getRuleID() {
        return ruleID;
    }
    public String getDescription() {
        return description;
    }
    public int getDetectedType () {
        return detectedType;
    }
    public int getReason () {
        return reason;
    }
}
