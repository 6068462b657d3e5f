/*
 * Holds its own copy of a byte range, made when it is built, and passes it to Bouncy Castle crypto
 * calls as cipher parameters.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;

public class ByteBlock implements CipherParameters {

  private byte [] _data;

  public ByteBlock(byte[] source) {
    this(source, 0, source.length);
  }

  public ByteBlock(byte [] source, int start, int length) {
    this._data = new byte[length];
    System.arraycopy(source, start, this._data, 0, length);
  }

  public byte [] getData() {
    return this._data;
  }

}
