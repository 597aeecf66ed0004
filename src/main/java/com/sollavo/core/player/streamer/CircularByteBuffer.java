/*
 * Passes bytes from one producing thread to one consuming thread through a fixed array used as a
 * ring. The read position, the byte count and the two closed flags are all guarded by the buffer's
 * monitor. Each write or read copies what fits, calls notifyAll so the other side checks again,
 * and waits when it can make no progress. Closing either stream wakes both sides: writes then
 * fail, while reads drain the remaining bytes and then report end of stream.
 */
package com.sollavo.core.player.streamer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fixed-size ring of bytes between one writer and one reader thread. The writer blocks while the
 * ring is full; the reader blocks while it is empty, until the writer closes its stream.
 */
public class CircularByteBuffer {
    private final byte[] buffer;
    /**
     * Index of the oldest unread byte; the write position is derived from it and available.
     */
    private int readPosition;
    private int available;
    private boolean outputClosed;
    private boolean inputClosed;

    public CircularByteBuffer(int size) {
        buffer = new byte[size];
    }

    public synchronized int getAvailable() {
        return available;
    }

    public synchronized int getSpaceLeft() {
        return buffer.length - available;
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (CircularByteBuffer.this) {
                    while (len > 0) {
                        // Checked on every pass, so a writer woken by either close fails instead
                        // of writing.
                        if (outputClosed || inputClosed) {
                            throw new IOException("Circular buffer is closed");
                        }
                        int space = buffer.length - available;
                        if (space == 0) {
                            waitForChange();
                            continue;
                        }
                        // Example with size 8: readPosition 6 and 1 byte available give write
                        // position 7.
                        int writePosition = (readPosition + available) % buffer.length;
                        // Copies only up to the array end; the rest wraps to index 0 on the next
                        // pass. Continuing the example, writing 5 bytes copies 1 byte at index 7,
                        // then 4 bytes from index 0.
                        int n = Math.min(Math.min(len, space), buffer.length - writePosition);
                        System.arraycopy(b, off, buffer, writePosition, n);
                        available += n;
                        off += n;
                        len -= n;
                        CircularByteBuffer.this.notifyAll();
                    }
                }
            }

            @Override
            public void close() {
                synchronized (CircularByteBuffer.this) {
                    outputClosed = true;
                    CircularByteBuffer.this.notifyAll();
                }
            }
        };
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The mask keeps bytes 0x80 to 0xFF positive, because -1 is reserved for end of
                // stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (CircularByteBuffer.this) {
                    while (available == 0) {
                        // End of stream is reported only once the ring is empty, so bytes written
                        // before a close are still read.
                        if (outputClosed || inputClosed) {
                            return -1;
                        }
                        waitForChange();
                    }
                    // Returns fewer bytes than asked for when the data wraps. For example, with
                    // size 8, readPosition 6 and 4 bytes available, a read gives 2 bytes now and
                    // the other 2 on the next read.
                    int n = Math.min(Math.min(len, available), buffer.length - readPosition);
                    System.arraycopy(buffer, readPosition, b, off, n);
                    readPosition = (readPosition + n) % buffer.length;
                    available -= n;
                    CircularByteBuffer.this.notifyAll();
                    return n;
                }
            }

            @Override
            public int available() {
                return getAvailable();
            }

            @Override
            public void close() {
                synchronized (CircularByteBuffer.this) {
                    inputClosed = true;
                    CircularByteBuffer.this.notifyAll();
                }
            }
        };
    }

    private void waitForChange() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
