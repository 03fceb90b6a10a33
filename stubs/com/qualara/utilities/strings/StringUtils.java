/* Stand-in for the maker's helper library, which can't be had; only what the DB component uses. */
package com.qualara.utilities.strings;

import org.apache.commons.lang3.math.NumberUtils;

public class StringUtils {
	/** The number the text holds, or the default when it is null or no whole number. */
	public static long toLong(String value, long defaultValue) {
		return NumberUtils.toLong(value, defaultValue);
	}
}
