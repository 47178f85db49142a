/*
 * Checks that an id is a UUID string plus 16 digest characters, and that DesCipher.decrypt
 * reverses DesCipher.encrypt with the same key and length.
 */
package norbero.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import norbero.util.uuid.UuidFactory;

import java.util.Arrays;

import org.junit.Test;

public class CipherTest {

	@Test
	public void idIsUuidPlusSixteenDigestCharacters() {
		String id = UuidFactory.newUuid(1);
		id += new Digester().digest(id).substring(0, 16);
		// 52 characters means the UUID part from newUuid(1) is 36 characters plus the 16 from the
		// digest.
		assertEquals(52, id.length());
	}

	@Test
	public void desRoundTrip() {
		byte[] key = "20261211".getBytes();
		byte[] plain = "CONNECT0abcdefgh".getBytes();
		// 16 is the byte length of the plain text; the ciphertext must differ and decrypt back to
		// exactly the same bytes.
		byte[] enc = DesCipher.encrypt(key, 16, plain);
		assertFalse(Arrays.equals(plain, enc));
		assertArrayEquals(plain, DesCipher.decrypt(key, 16, enc));
	}
}
