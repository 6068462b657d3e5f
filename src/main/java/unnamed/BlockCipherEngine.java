/*
 * Adapts Bouncy Castle's Twofish engine to the program's BlockCipher interface, so a PaddedCipher
 * can drive it. Every call goes straight to the one engine this object owns, and init must come
 * first, since the engine needs its key before processBlock.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/** Twofish block cipher (16-byte blocks), handed on to Bouncy Castle. */
public class BlockCipherEngine implements BlockCipher {
    private TwofishEngine engine = new TwofishEngine();

    /**
     * params must be the ByteBlock that holds the key.
     */
    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        // Any other parameter type is refused before the engine is touched, so a failed init
        // leaves the engine's previous key in place.
        if (!(params instanceof ByteBlock))
            throw new IllegalArgumentException("key block expected");
        // The block's raw bytes become the key, and forEncryption sets the direction for every
        // later processBlock.
        engine.init(forEncryption, new KeyParameter(((ByteBlock) params).getData()));
    }

    public String getAlgorithmName() {
        return engine.getAlgorithmName();
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws AppMessageException, IllegalStateException {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public void reset() {
        engine.reset();
    }
}
