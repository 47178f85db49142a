/*
 * Shared line ending, XML element names of the entry and verify zones, and their display labels.
 */
package norbero.l.b.a;

public abstract interface ZoneConstants {
	public static final String NEWLINE = "\r\n";

	public static final String ENTRY_ZONE = "entryzone";

	public static final String VERIFY_ZONE = "verifyzone";

	public static final String ENTRY_ZONE_NAME = "入口区";

	public static final String VERIFY_ZONE_NAME = "验证区";
}
