/*
 * A fixed-size circular byte buffer. The read and write positions each wrap to index 0 after the
 * last slot. Every method synchronizes on the instance, so calls from different threads do not
 * interleave. unread moves the read position back one slot, wrapping to the last slot, and stores
 * the byte there so the next read returns it.
 */
package unnamed;

public class ByteRingBuffer {
    public final String[] actionNames = {
        "actionDone", "actionGetList", "actionGetText", "actionGetSpreadsheet",
        "actionGetImage", "actionGetSlide", "actionLogout", "actionExit",
        "actionUpdate", "actionSetUser", "actionSendLink",
        "actionSendInit", "actionSetup", "actionZoomImage", "actionAskAboutDemo"
    };
    private int readIndex;
    private int writeIndex = 0;
    private byte[] buffer;

    public ByteRingBuffer(int capacity) {
        readIndex = 0;
        buffer = new byte[capacity];
    }

    public synchronized void write(byte b) {
        buffer[writeIndex++] = b;
        if (writeIndex > buffer.length - 1)
            writeIndex = 0;
    }

    public synchronized byte read() {
        byte b = buffer[readIndex++];
        if (readIndex > buffer.length - 1)
            readIndex = 0;
        return b;
    }

    public synchronized void unread(byte b) {
        readIndex--;
        if (readIndex < 0)
            readIndex = buffer.length - 1;
        buffer[readIndex] = b;
    }

    public synchronized void reset() {
        writeIndex = 0;
        readIndex = 0;
    }

    public synchronized boolean isEmpty() {
        // Equal positions mean every written byte has been read; reset also makes the buffer
        // empty.
        return (readIndex == writeIndex);
    }
}
