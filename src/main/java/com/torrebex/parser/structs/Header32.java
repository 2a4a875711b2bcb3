package com.torrebex.parser.structs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Header32 extends BinaryFormat.SectionBase {
    public Header32(ByteReader byteReader, BinaryFormat.FileHeader fileHeader, long index) throws IOException {
        // One 4-byte buffer is reused for every field read below.
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(fileHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Entries sit sectionEntrySize apart; e.g. index 2 with entry size 40 starts at
        // sectionOffset+80.
        long baseOffset = fileHeader.sectionOffset + (index * fileHeader.sectionEntrySize);
        this.nameIndex = byteReader.readInt(buff, baseOffset);
        this.type = byteReader.readInt(buff, baseOffset + 4);
        this.flags = byteReader.readInt(buff, baseOffset + 8);

        // bytes 12..19 of the entry are skipped
        this.size = byteReader.readInt(buff, baseOffset + 20);
    }
}
