package unnamed;

public class LinkedChunk implements ByteSource {

	private byte[] data;
	private ByteSource parent;

	public LinkedChunk(ByteSource parent, byte[] data) {
		this(parent, data, 0, data.length);
	}

	/**
	 * Copies count bytes starting at offset, so later changes to the caller's array do not reach
	 * this chunk.
	 */
	public LinkedChunk(ByteSource parent, byte[] data, int offset, int count) {
		this.data = new byte[count];
		this.parent = parent;
		System.arraycopy(data, offset, this.data, 0, count);
	}

	public byte[] getData() {
		return data;
	}

	public ByteSource getParent() {
		return parent;
	}

}
