package unnamed;

import org.bouncycastle.crypto.digests.MD5Digest;

/** MD5 message digest, handed on to Bouncy Castle. */
public class Digest {
    private MD5Digest md5 = new MD5Digest();

    public void update(byte[] in, int inOff, int len) {
        md5.update(in, inOff, len);
    }

    public int getDigestSize() {
        return md5.getDigestSize();
    }

    public int doFinal(byte[] out, int outOff) {
        return md5.doFinal(out, outOff);
    }
}
