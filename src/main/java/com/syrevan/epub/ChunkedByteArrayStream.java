package com.syrevan.epub;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An output stream that writes its data into a list of byte array chunks. New chunks are
 * allocated as data is written. The data can be retrieved using toByteArray().
 */

public class ChunkedByteArrayStream extends OutputStream {
    /**
     * A reusable empty byte buffer instance.
     */
    private static final byte[] EMPTY_BUFFER = new byte[0];

    /**
     * The buffers where bytes are stored.
     */
    private List buffers = new ArrayList();

    /**
     * The index counter of the current buffer in <code>buffers</code>.
     */
    private int currentIndex;

    /**
     * The total number of bytes written to this stream.
     */
    private int count;

    /**
     * The stream offset at which the current buffer starts.
     */
    private int bufferStart;

    /**
     * The current buffer.
     */
    private byte currentBuffer[];

    /**
     * Creates a new chunked buffer with an initial capacity of 1024 bytes.
     */

    public ChunkedByteArrayStream() {
        this(1024);
    }

    /**
     * Creates a new chunked buffer with the specified initial capacity.
     *
     * @param initialSize the initial buffer size.
     */

    public ChunkedByteArrayStream(int initialSize) {
        // Zero is allowed; the first write then allocates a chunk that covers the requested count.
        if (initialSize < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + initialSize);
        }
        allocateBuffer(initialSize);
    }

    /**
     * Returns the buffer at the specified index. This method does not check the bounds constraints.
     *
     * @param index the index of the buffer to return.
     * @return the buffer at the specified index.
     */

    private byte[] getBuffer(int index) {
        return (byte[]) buffers.get(index);
    }

    /**
     * Allocates a new buffer large enough to store the number of specified bytes.
     *
     * @param minimumCapacity the total capacity the stream must reach.
     */

    private void allocateBuffer(int minimumCapacity) {
        int newBufferSize;

        // After a rewind there can be chunks past the current one; they are reused before a new
        // chunk is allocated.
        if (currentIndex < buffers.size() - 1) {
            // Recycle old buffer.
            bufferStart += currentBuffer.length;
            currentIndex++;
            currentBuffer = getBuffer(currentIndex);
        } else {
            // Compute the new buffer size.
            if (currentBuffer == null) {
                newBufferSize = minimumCapacity;
                bufferStart = 0;
            } else {
                // Chunks double in size but always cover minimumCapacity, for example 1024 used
                // and 3000 needed gives max(2048, 3000 - 0) = 3000.
                newBufferSize = Math.max(currentBuffer.length << 1, minimumCapacity - bufferStart);
                // bufferStart is set only after the new size is computed, because that size
                // depends on the old start.
                bufferStart += currentBuffer.length;
            }

            // Allocate the new buffer.
            currentIndex++;
            currentBuffer = new byte[newBufferSize];
            buffers.add(currentBuffer);
        }
    }

    /**
     * Writes the specified byte array to this stream.
     *
     * @param b   the buffer from which bytes are written to this stream.
     * @param off the offset in the specified buffer.
     * @param len the number of bytes to be written to this stream.
     */

    @Override
    public void write(byte[] b, int off, int len) {
        // The off + len < 0 test catches int overflow when a large offset and length wrap
        // negative.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        synchronized (this) {
            int newCount = count + len;
            int remaining = len;
            // Position in the current chunk is the total count minus where that chunk starts in
            // the stream.
            int inBufferPos = count - bufferStart;

            while (remaining > 0) {
                int part = Math.min(remaining, currentBuffer.length - inBufferPos);
                // The source offset advances by the bytes already copied, which is len -
                // remaining.
                System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, part);
                remaining -= part;

                if (remaining > 0) {
                    // Passing the final count means one new chunk is big enough for the rest of
                    // this write.
                    allocateBuffer(newCount);
                    inBufferPos = 0;
                }
            }

            // count only changes after every chunk is filled, so bufferStart stays consistent
            // during the loop.
            count = newCount;
        }
    }

    /**
     * Writes a unique byte to this stream.
     *
     * @param b the byte to be written to the stream.
     */

    @Override
    public synchronized void write(int b) {
        int inBufferPos = count - bufferStart;

        // A full chunk causes a new allocation before the byte is stored.
        if (inBufferPos == currentBuffer.length) {
            allocateBuffer(count + 1);
            inBufferPos = 0;
        }

        currentBuffer[inBufferPos] = (byte) b;
        count++;
    }

    /**
     * Closing this stream has no effect.
     */

    @Override
    public void close() {
    }

    /**
     * Returns the stream's contents as a byte array, creating a new array in the process.
     *
     * @return the contents of the stream as a byte array.
     */

    public synchronized byte[] toByteArray() {
        if (count == 0) {
            return EMPTY_BUFFER;
        }

        byte[] newbuf = new byte[count];
        int newbufPos = 0, count_ = count;

        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = getBuffer(i);
            // Chunks can be larger than the data left, so each copy is capped by the remaining
            // count.
            int c = Math.min(buf.length, count_);
            System.arraycopy(buf, 0, newbuf, newbufPos, c);
            newbufPos += c;
            count_ -= c;

            // Stops early so unused reserved chunks are never read.
            if (count_ == 0) {
                break;
            }
        }

        return newbuf;
    }

    /**
     * Converts the stream's content into a string decoding bytes using the platform's default
     * character set.
     *
     * @return the contents of the stream as a string.
     */

    @Override
    public String toString() {
        // Bytes are decoded with the platform default charset, so the output can differ between
        // devices.
        return new String(toByteArray());
    }
}
