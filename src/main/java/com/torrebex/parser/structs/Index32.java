package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Index32 extends BinaryFormat.IndexBase {
    public Index32(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, int index) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Only the 4-byte field at byte 28 of each entry is read; e.g. index 1 reads
        // indexOffset+indexEntrySize+28.
        this.offset = byteReader.readInt(buff, fileHeader.indexOffset + (index * fileHeader.indexEntrySize) + 28);
    }
}
