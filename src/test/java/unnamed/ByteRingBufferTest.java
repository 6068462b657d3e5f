/*
 * Writes 150 bytes into a ring buffer of capacity 200 and reads them back in order, reaching
 * positions past 127, then expects it empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The worker's task queue. */
public class ByteRingBufferTest {

    @Test
    public void aLargeBufferKeepsItsOrderPastIndex127() {
        ByteRingBuffer queue = new ByteRingBuffer(200);
        for (int i = 0; i < 150; i++)
            queue.write((byte) i);
        for (int i = 0; i < 150; i++)
            assertEquals((byte) i, queue.read());
        assertTrue(queue.isEmpty());
    }
}
