package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Index64 extends BinaryFormat.IndexBase {
    public Index64(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, int index) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(8);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Only the field at byte 44 of each entry is read; e.g. index 2 reads
        // indexOffset+2*indexEntrySize+44.
        this.offset = byteReader.readInt(buff, fileHeader.indexOffset + (index * fileHeader.indexEntrySize) + 44);
    }
}
