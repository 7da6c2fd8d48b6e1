package com.telsarix.enginesdk;

/**
 * Run-time symbol names handed to the engine library, indexed by SymIndex. SDKManager allocates the
 * array and the symbol tables fill it.
 */
public class ST {
    public static String[] n;
}
