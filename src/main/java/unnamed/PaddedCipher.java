package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Buffered cipher over a block cipher for data with PKCS#7 padding. While decrypting, the last
 * block is held back until doFinal, which removes the padding. in and out may be the same array.
 */
public class PaddedCipher {
    private BlockCipher cipher;
    private byte[] buffer;
    private int bufferOffset;

    public PaddedCipher(BlockCipher cipher) {
        this.cipher = cipher;
        buffer = new byte[cipher.getBlockSize()];
    }

    public void init(boolean forEncryption, CipherParameters params) {
        bufferOffset = 0;
        cipher.init(forEncryption, params);
    }

    /**
     * Returns the number of bytes written to out. A full block is processed only when more input
     * follows it, so its output never overtakes the input read.
     */
    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int written = 0;
        while (len > 0) {
            if (bufferOffset == buffer.length) {
                written += cipher.processBlock(buffer, 0, out, outOff + written);
                bufferOffset = 0;
            }
            int count = Math.min(len, buffer.length - bufferOffset);
            System.arraycopy(in, inOff, buffer, bufferOffset, count);
            bufferOffset += count;
            inOff += count;
            len -= count;
        }
        return written;
    }

    /**
     * Processes the held-back block and writes it without its padding; returns the bytes written.
     */
    public int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        if (bufferOffset != buffer.length)
            throw new InvalidCipherTextException("last block incomplete");
        bufferOffset = 0;
        cipher.processBlock(buffer, 0, buffer, 0);
        int pad = buffer[buffer.length - 1] & 0xff;
        if (pad < 1 || pad > buffer.length)
            throw new InvalidCipherTextException("pad block corrupted");
        for (int i = buffer.length - pad; i < buffer.length; i++) {
            if ((buffer[i] & 0xff) != pad)
                throw new InvalidCipherTextException("pad block corrupted");
        }
        System.arraycopy(buffer, 0, out, outOff, buffer.length - pad);
        return buffer.length - pad;
    }
}
