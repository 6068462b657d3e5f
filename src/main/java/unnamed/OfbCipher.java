package unnamed;

import org.bouncycastle.crypto.CipherParameters;

/**
 * implements a Output-FeedBack (OFB) mode on top of a simple cipher.
 */
public class OfbCipher implements BlockCipher {

    private byte[]          iv;
    private byte[]          shiftRegister;
    private byte[]          keyStream;
    private int             blockSize;
    private BlockCipher     cipher = null;

    private boolean     encrypting;

    /**
     * Basic constructor.
     *
     * @param cipher the block cipher to be used as the basis of the
     * feedback mode.
     * @param blockSize the block size in bits (note: a multiple of 8)
     */
    public OfbCipher(BlockCipher cipher, int blockSize) {
        // blockSize is the feedback width converted from bits to bytes, for example 64 gives 8. It
        // may be smaller than the underlying block; iv, register and keystream are always sized to
        // the underlying cipher's block.
        this.cipher = cipher;
        this.blockSize = blockSize / 8;
        this.iv = new byte[cipher.getBlockSize()];
        this.shiftRegister = new byte[cipher.getBlockSize()];
        this.keyStream = new byte[cipher.getBlockSize()];
    }

    /**
     * Initialise the cipher.
     *
     * @param encrypting if true we are encrypting, else we are decoding.
     * @param params the parameters required to set up the cipher.
	 * @exception IllegalArgumentException if the params argument is inappropriate.
     */
    public void init(boolean encrypting, CipherParameters params)
        throws IllegalArgumentException
    {
        this.encrypting = encrypting;

        // A short IV is right-aligned and zero-padded on the left: 4 bytes into an 8-byte block
        // give 0,0,0,0,b0,b1,b2,b3. A longer IV keeps only its leading bytes.
        if (params instanceof LinkedChunk)
        {
            LinkedChunk eiv = (LinkedChunk)params;

            byte[] ivb = eiv.getData();
            if (ivb.length < iv.length) {
                System.arraycopy(ivb, 0, iv, iv.length - ivb.length, ivb.length);
                for (int i = 0; i < iv.length - ivb.length; i++)
                    iv[i] = 0;
            }
            else {
                System.arraycopy(ivb, 0, iv, 0, iv.length);
            }

            // The underlying cipher is always initialised for encryption, because OFB only runs
            // the forward direction for both encrypting and decrypting; the encrypting flag is
            // only stored.
            reset();

            cipher.init(true, eiv.getParent());
        }
        else
        {
            reset();

            cipher.init(true, params);
        }
    }

    /**
     * return the algorithm name and mode.
     *
     * @return the name of the underlying algorithm followed by "/OFB"
     * and the block size in bits.
     */
    public String getAlgorithmName() {
        return cipher.getAlgorithmName() + "/OFB" + (blockSize * 8);
    }

    /**
     * return the block size we are operating at.
     *
     * @return the block size we are operating at (in bytes).
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Process one block of input from the array in and write it to 
     * the out array.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception AppMessageException if there isn't enough data in in, or space in out.
     * @exception IllegalStateException if the cipher isn't initialised.
     * @return the number of bytes processed and produced.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws AppMessageException, IllegalStateException
    {
        // Only blockSize bytes are checked and processed, not the underlying cipher's block
        // length.
        if (inOff + this.blockSize > in.length)
        {
            throw new AppMessageException("input buffer too short");
        }

        if (outOff + this.blockSize > out.length)
        {
            throw new AppMessageException("output buffer too short");
        }
    
        //
        // XOR the encrypted shift register with the plaintext producing
        // the cipher text (or vice-versa), then feed the cipher output
        // back into the shift register.
        //
        cipher.processBlock(shiftRegister, 0, keyStream, 0);

        for (int i = 0; i < this.blockSize; i++) {
            out[outOff + i] = (byte)(keyStream[i] ^ in[inOff + i]);
        }

        // Shifts the register left by blockSize and appends the first blockSize keystream bytes.
        // With full-width feedback the first copy moves zero bytes and the whole register becomes
        // the keystream.
        System.arraycopy(shiftRegister, this.blockSize,
                shiftRegister, 0,
                shiftRegister.length - this.blockSize);
        System.arraycopy(keyStream, 0, shiftRegister, shiftRegister.length - this.blockSize,
                this.blockSize);

        return this.blockSize;
    }

    /**
     * reset the chaining vector back to the IV and reset the underlying
     * cipher.
     */
    public void reset() {
        // Restores the register to the IV, so the same key and IV produce the same keystream
        // again.
        System.arraycopy(iv, 0, shiftRegister, 0, iv.length);
        cipher.reset();
    }
}
