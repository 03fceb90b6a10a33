package com.qualara.ac.dbcomponent.i18n;

/**
 * The messages that the DB component reports, as java.text.MessageFormat patterns.
 */
public class Messages {
	/**
	 * MessageFormat reads a single quote as the start of quoted text, so write any apostrophe in
	 * these patterns as two.
	 */
	public static final String DRIVER_CLASS_NOT_FOUND = "JDBC driver class not found: {0}";
	public static final String DRIVER_INSTANCE_NOT_OBTAINED = "An instance of the JDBC driver could not be obtained";
	public static final String UNSUPPORTED_COMPLEX_DATA_TYPE = "The query returns a complex data type that is not supported";
	public static final String SQL_EXCEPTION = "SQL error: {0}";
}
