/*
 * Encrypts with the document server's encrypt under a fixed 16-byte key and nonce. It then
 * decrypts with the client's block engine, OFB mode and padding wrappers, in place in the same
 * array. One test round-trips sizes 0 to 50 in steps of 5, including empty input. The other checks
 * that a corrupted last byte and a 20-byte input both throw.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.Test;

import docserver.DocumentServer;

/** The chain ServerClient.decryptResponse builds, against Bouncy Castle's encryption in the server. */
public class DecryptionTest {
    private final byte[] key = "0123456789abcdef".getBytes();
    private static final String NONCE = "00112233445566778899aabbccddeeff";
    /**
     * The IV is the same nonce the server is given, decoded from hex.
     */
    private final byte[] iv = HexCodec.decodeString(NONCE);

    /** Decrypts in place as decryptResponse does; returns the plain length. */
    private int decrypt(byte[] data) throws InvalidCipherTextException {
        BlockCipherEngine engine = new BlockCipherEngine();
        // The OFB feedback width is the whole block, given in bits.
        PaddedCipher cipher = new PaddedCipher(new OfbCipher(engine, engine.getBlockSize() * 8));
        cipher.init(false, new LinkedChunk(new ByteBlock(key), iv));
        // Output overwrites the input from offset 0; doFinal writes the rest after it, and the sum
        // is the plain length.
        int length = cipher.processBytes(data, 0, data.length, data, 0);
        return length + cipher.doFinal(data, length);
    }

    @Test
    public void decryptsInPlaceWhatBouncyCastleEncrypted() throws Exception {
        for (int size = 0; size <= 50; size += 5) {
            byte[] plain = new byte[size];
            for (int i = 0; i < size; i++)
                plain[i] = (byte) (i * 7 + size);
            byte[] data = DocumentServer.encrypt(plain, key, NONCE);
            int length = decrypt(data);
            // Bytes past the plain length are leftovers, so only the first length bytes are
            // compared.
            assertArrayEquals("size " + size, plain, Arrays.copyOf(data, length));
        }
    }

    @Test
    public void badPaddingThrows() throws Exception {
        byte[] data = DocumentServer.encrypt("sixteen bytes!!!".getBytes(), key, NONCE);
        // Flips bits in the final block's last byte, where the padding is read.
        data[data.length - 1] ^= 0x55;
        try {
            decrypt(data);
            fail("bad padding accepted");
        } catch (InvalidCipherTextException expected) {
        }
        try {
            decrypt(new byte[20]);
            fail("incomplete block accepted");
        } catch (InvalidCipherTextException expected) {
        }
    }
}
