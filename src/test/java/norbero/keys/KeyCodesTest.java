/*
 * Checks that parsing a key string with letters, bracketed numeric codes and named keys, then
 * formatting it back, gives the same text.
 */
package norbero.keys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyCodesTest {

	@Test
	public void sequenceWithNumericCodesRoundTrips() {
		String keys = "ab[02][200][F1][ENTER]";
		assertEquals(keys, KeyCodes.formatSequence(KeyCodes.parse(keys)));
	}
}
