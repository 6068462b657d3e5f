package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

/** The chain ServerClient.decryptResponse builds, against Bouncy Castle's own encryption. */
public class DecryptionTest {
    private final byte[] key = "0123456789abcdef".getBytes();
    private final byte[] iv = HexCodec.decodeString("00112233445566778899aabbccddeeff");

    private byte[] encrypt(byte[] plain) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new OFBBlockCipher(new TwofishEngine(), 128));
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        cipher.doFinal(out, length);
        return out;
    }

    /** Decrypts in place as decryptResponse does; returns the plain length. */
    private int decrypt(byte[] data) throws CipherException {
        BlockCipherEngine engine = new BlockCipherEngine();
        PaddedCipher cipher = new PaddedCipher(new OfbCipher(engine, engine.getBlockSize() * 8));
        cipher.init(false, new LinkedChunk(new ByteBlock(key), iv));
        int length = cipher.processBytes(data, 0, data.length, data, 0);
        return length + cipher.doFinal(data, length);
    }

    @Test
    public void decryptsInPlaceWhatBouncyCastleEncrypted() throws Exception {
        for (int size = 0; size <= 50; size += 5) {
            byte[] plain = new byte[size];
            for (int i = 0; i < size; i++)
                plain[i] = (byte) (i * 7 + size);
            byte[] data = encrypt(plain);
            int length = decrypt(data);
            assertArrayEquals("size " + size, plain, Arrays.copyOf(data, length));
        }
    }

    @Test
    public void badPaddingThrows() throws Exception {
        byte[] data = encrypt("sixteen bytes!!!".getBytes());
        data[data.length - 1] ^= 0x55;
        try {
            decrypt(data);
            fail("bad padding accepted");
        } catch (CipherException expected) {
        }
        try {
            decrypt(new byte[20]);
            fail("incomplete block accepted");
        } catch (CipherException expected) {
        }
    }
}
