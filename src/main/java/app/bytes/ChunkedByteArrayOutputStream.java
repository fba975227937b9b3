/*
 * Collects written bytes in a list of byte arrays: count is the total written, currentBufferStart
 * is the overall offset of currentBuffer's first byte, and bufferIndex is that array's position in
 * buffers. Each write fills currentBuffer from count - currentBufferStart and calls ensureCapacity
 * to move to another chunk once it is full. toByteArray joins the chunks up to count. The
 * constructor allocates an 8192-byte first chunk, so currentBuffer is non-null before any write.
 */
package app.bytes;

import arrays.EmptyArrays;

import streams.StreamConfig;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Output stream that keeps its data in a list of buffers and appends a new buffer
 * instead of copying when the current one is full.
 */
public final class ChunkedByteArrayOutputStream extends OutputStream {

    public static final int EMPTY_FLAG = 0;
    public final ArrayList<byte[]> buffers = new ArrayList<>();
    public byte[] currentBuffer;
    public int bufferIndex = -1;
    public int currentBufferStart;
    public int count;

    public ChunkedByteArrayOutputStream(StreamConfig config) {
        ensureCapacity(8192);
    }

    public void ensureCapacity(int nextWriteStart) {
        // Moves to a chunk that is already allocated, if one follows the current one, and advances
        // the start offset by the length of the chunk being left.
        if (bufferIndex < buffers.size() - 1) {
            // Reuse the next existing buffer
            currentBufferStart += currentBuffer.length;
            currentBuffer = buffers.get(++bufferIndex);
        } else {
            int newLength;
            if (currentBuffer == null) {
                newLength = nextWriteStart;
                // A first request of zero or less falls back to a 1024-byte chunk.
                if (newLength <= 0) {
                    newLength = 1024;
                }
                currentBufferStart = 0;
            } else {
                // The size is measured from the old chunk's start, before the offset advances:
                // with an 8192-byte chunk at 0 and a target of 20000, this gives max(16384, 20000)
                // = 20000.
                newLength = Math.max(currentBuffer.length << 1, nextWriteStart - currentBufferStart);
                currentBufferStart += currentBuffer.length;
            }
            bufferIndex++;
            currentBuffer = new byte[newLength];
            buffers.add(currentBuffer);
        }
    }

    public byte[] toByteArray() {
        if (count == 0) {
            return EmptyArrays.EMPTY_BYTE_ARRAY;
        }
        byte[] array = new byte[count];
        int resultIndex = 0;
        int remainingCount = count;
        for (byte[] buffer : buffers) {
            // The last chunk used may be only partly filled, so the copy stops at the bytes still
            // owed to count.
            int length = Math.min(buffer.length, remainingCount);
            System.arraycopy(buffer, 0, array, resultIndex, length);
            resultIndex += length;
            remainingCount -= length;
            if (remainingCount == 0) {
                break;
            }
        }
        return array;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        // Decodes all bytes with the platform default charset.
        return new String(
                toByteArray(),
                Charset.defaultCharset()
        );
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The off + len < 0 test catches int overflow, which the off + len > b.length test would
        // miss.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException(String.format("offset=%,d, length=%,d", off, len));
        }
        if (len == 0) {
            return;
        }
        int newCount = count + len;
        int inBufferPos = count - currentBufferStart;
        int remaining = len;
        while (remaining > 0) {
            // Copies only what fits in the current chunk; the loop continues at position 0 of the
            // next chunk.
            int partLength = Math.min(remaining, currentBuffer.length - inBufferPos);
            System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, partLength);
            remaining -= partLength;
            if (remaining > 0) {
                ensureCapacity(newCount);
                inBufferPos = 0;
            }
        }
        // count changes only after all copies, so ensureCapacity in the loop sees newCount as its
        // target.
        count = newCount;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) {
        int inBufferPos = count - currentBufferStart;
        // The current chunk is exactly full, so switch chunks before storing the byte.
        if (inBufferPos == currentBuffer.length) {
            ensureCapacity(count + 1);
            inBufferPos = 0;
        }
        currentBuffer[inBufferPos] = (byte) b;
        count++;
    }
}
