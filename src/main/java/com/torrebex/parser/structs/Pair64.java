package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pair64 extends BinaryFormat.Pair {
    public Pair64(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, long offset, int index) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(8);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Each pair takes 16 bytes, two 8-byte longs; e.g. index 2 reads first at offset+32 and
        // second at offset+40.
        long baseOffset = offset + (index * 16);
        this.first = byteReader.readLong(buff, baseOffset);
        this.second = byteReader.readLong(buff, baseOffset + 8);
    }
}
