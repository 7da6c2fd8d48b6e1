/*
 * Holds shared SDK constants: the supported Android API level bounds, ABI names with their library
 * subdirectory paths, and numeric target IDs from 0 to 6.
 */
package com.telsarix.enginesdk;

import java.io.File;

public class SDKConstants {
	/**
	 * Lowest and highest Android API levels that the SDK declares support for.
	 */
	public static final int SUPPORTED_MIN_API_LEVEL = 10;
	public static final int SUPPORTED_MAX_API_LEVEL = 27;

	public static final String ABI_ARM32 = "armeabi";
	public static final String ABI_ARM32_V7A = "armeabi-v7a";
	public static final String ABI_ARM64 = "arm64-v8a";
	public static final String ABI_X86 = "x86";
	public static final String ABI_X86_64 = "x86_64";
	public static final String LIB_DIR_NAME = "lib";

	/**
	 * Each path ends in a separator, for example lib/armeabi/ where the separator is '/', so a
	 * library file name can be appended directly.
	 */
	public static final String ABI_LIB_ARM32 = LIB_DIR_NAME + File.separator + "armeabi" + File.separator;
	public static final String ABI_LIB_ARM64 = LIB_DIR_NAME + File.separator + "arm64-v8a" + File.separator;
	public static final String ABI_LIB_X86 = LIB_DIR_NAME + File.separator + "x86" + File.separator;
	public static final String ABI_LIB_X86_64 = LIB_DIR_NAME + File.separator + "x86_64" + File.separator;

	/**
	 * Target IDs run from 0 to 6 with no gaps.
	 */
	public static final int TARGET_ID_AV_ENGINE = 0;
	public static final int TARGET_ID_RC_ENGINE = 1;
	public static final int TARGET_ID_UPDATER = 2;
	public static final int TARGET_ID_AV_DATA = 3;
	public static final int TARGET_ID_RC_DATA = 4;
	public static final int TARGET_ID_ENGINE_MANAGER = 5;
	public static final int TARGET_ID_SUAREZ = 6;
}
