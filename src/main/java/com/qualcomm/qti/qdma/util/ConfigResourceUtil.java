/*
 * Reads int, long and boolean settings that are stored as string resources.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;

public class ConfigResourceUtil {

	public static int getInt(Context context, int intId) {
		String intString = context.getString(intId);
		// Surrounding whitespace is trimmed; text that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(intString.trim());
	}

	public static long getLong(Context context, int id) {
		String longString = context.getString(id);
		return Long.parseLong(longString.trim());
	}

	public static boolean getBoolean(Context context, int intId) {
		String boolString = context.getString(intId);
		// There is no trim here, so only "true" in any letter case gives true; " true" gives
		// false.
		return Boolean.parseBoolean(boolString);
	}
}
