package com.torrebex.parser.structs;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads fields at absolute file offsets, in the byte order of the buffer passed in.
 */
public class ByteReader implements Closeable {
    private final FileChannel channel;

    public ByteReader(File file) throws IOException {
        channel = new FileInputStream(file).getChannel();
    }

    private ByteBuffer read(ByteBuffer buf, long offset, int length) throws IOException {
        buf.clear();
        buf.limit(length);
        while (buf.hasRemaining()) {
            int n = channel.read(buf, offset + buf.position());
            if (n < 0) {
                throw new EOFException("end of file at " + offset);
            }
        }
        buf.flip();
        return buf;
    }

    public int readByte(ByteBuffer buf, long offset) throws IOException {
        return read(buf, offset, 1).get() & 0xFF;
    }

    public int readShort(ByteBuffer buf, long offset) throws IOException {
        return read(buf, offset, 2).getShort() & 0xFFFF;
    }

    public long readInt(ByteBuffer buf, long offset) throws IOException {
        return read(buf, offset, 4).getInt() & 0xFFFFFFFFL;
    }

    public long readLong(ByteBuffer buf, long offset) throws IOException {
        return read(buf, offset, 8).getLong();
    }

    /** A NUL-terminated string. */
    public String readString(ByteBuffer buf, long offset) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = readByte(buf, offset++)) != 0; ) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
