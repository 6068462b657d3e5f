/*
 * Pairs a parent CipherParameters with its own copy of a byte range, so Bouncy Castle parameters
 * can be chained; the constructor copies count bytes from offset, and the getters return the
 * stored array and parent themselves.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;

public class LinkedChunk implements CipherParameters {

	private byte[] data;
	private CipherParameters parent;

	public LinkedChunk(CipherParameters parent, byte[] data) {
		this(parent, data, 0, data.length);
	}

	public LinkedChunk(CipherParameters parent, byte[] data, int offset, int count) {
		this.data = new byte[count];
		this.parent = parent;
		System.arraycopy(data, offset, this.data, 0, count);
	}

	public byte[] getData() {
		return data;
	}

	public CipherParameters getParent() {
		return parent;
	}

}
