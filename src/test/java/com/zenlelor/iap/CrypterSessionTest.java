/*
 * Exercises CrypterSession's AES encryption through byte arrays, hex strings and streams, and its
 * CRC-32 hash, as plain JUnit tests without an Android runner.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CrypterSessionTest {

    /**
     * Sixteen bytes long, an AES-128 key size; the same key serves the byte-array, hex and stream
     * tests.
     */
    private static final String KEY = "0123456789abcdef";
    private static final byte[] TEXT = "{\"player\":\"one\"}".getBytes();

    @Test
    public void roundTripsWithTheSessionIvAndWithTheIvTakenFromItsOffset() {
        CrypterSession session = new CrypterSession();
        byte[] encrypted = session.encrypt(KEY.getBytes(), TEXT);
        assertArrayEquals(TEXT, session.decrypt(KEY.getBytes(), encrypted));

        // getIVWithOffset(5) places the session's 16-byte IV after five leading bytes, so copying
        // indices 5 to 21 recovers it, and a fresh session given that IV decrypts what the first
        // one encrypted.
        byte[] iv = Arrays.copyOfRange(session.getIVWithOffset(5), 5, 21);
        assertArrayEquals(TEXT, new CrypterSession().decrypt(KEY.getBytes(), iv, encrypted));
    }

    @Test
    public void wrongKeyAndEmptyInputGiveNull() {
        CrypterSession session = new CrypterSession();
        byte[] iv = new byte[16];
        byte[] encrypted = session.encrypt(KEY.getBytes(), iv, TEXT);
        // Decrypting with a different key is expected to give null, not garbage or an exception.
        assertNull(session.decrypt("fedcba9876543210".getBytes(), iv, encrypted));
        // An empty plaintext also gives null.
        assertNull(session.encrypt(KEY.getBytes(), new byte[0]));
        assertNull(CrypterSession.decryptAES("fedcba9876543210", CrypterSession.encryptAES(KEY, "secret")));
    }

    @Test
    public void aesHexRoundTrips() {
        String hex = CrypterSession.encryptAES(KEY, "secret");
        assertEquals(hex, CrypterSession.byteToHex(CrypterSession.hexToByte(hex)));
        assertEquals("secret", CrypterSession.decryptAES(KEY, hex));
    }

    @Test
    public void textWrittenThroughTheEncryptingStreamReadsBackThroughTheDecryptingOne() throws Exception {
        CrypterSession session = new CrypterSession();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (OutputStream out = session.encryptOutputStream(sink, KEY)) {
            out.write(TEXT);
        }
        // The stream's output equals a one-shot encrypt by the same session, so both use the
        // session's IV.
        assertArrayEquals(session.encrypt(KEY.getBytes(), TEXT), sink.toByteArray());
        try (InputStream in = session.decryptInputStream(new ByteArrayInputStream(sink.toByteArray()), KEY)) {
            assertArrayEquals(TEXT, in.readAllBytes());
        }
    }

    @Test
    public void hashIsTheCrc32OfTheText() {
        // 0xCBF43926 is the usual CRC-32 check value for "123456789"; a null text hashes to 0.
        assertEquals(0xCBF43926L, CrypterSession.getHash("123456789"));
        assertEquals(0, CrypterSession.getHash(null));
    }
}
