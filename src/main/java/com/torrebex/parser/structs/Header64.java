package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Header64 extends BinaryFormat.SectionBase {
    public Header64(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, long index) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(8);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Entries sit sectionEntrySize apart; e.g. index 3 with entry size 64 starts at
        // sectionOffset+192.
        long baseOffset = fileHeader.sectionOffset + (index * fileHeader.sectionEntrySize);
        // nameIndex is a 4-byte int, but type starts at 8, so bytes 4..7 are not read.
        this.nameIndex = byteReader.readInt(buff, baseOffset);
        this.type = byteReader.readLong(buff, baseOffset + 8);
        this.flags = byteReader.readLong(buff, baseOffset + 16);

        // bytes 24..39 of the entry are skipped
        this.size = byteReader.readLong(buff, baseOffset + 40);
    }
}
