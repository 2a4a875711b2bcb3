package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pair32 extends BinaryFormat.Pair {
    public Pair32(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, long offset, int index) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Each pair takes 8 bytes, two 4-byte ints; e.g. index 3 reads first at offset+24 and
        // second at offset+28.
        long baseOffset = offset + (index * 8);
        this.first = byteReader.readInt(buff, baseOffset);
        this.second = byteReader.readInt(buff, baseOffset + 4);
    }
}
