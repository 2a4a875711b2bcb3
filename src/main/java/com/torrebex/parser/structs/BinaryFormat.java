package com.torrebex.parser.structs;

/**
 * The ELF records that the structs read. The names are the structs' own; by the offsets read,
 * "section" entries are program headers (e_phoff, e_phentsize) and "index" entries are section
 * headers (e_shoff, e_shentsize).
 */
public class BinaryFormat {
    public static class FileHeader {
        public boolean bigEndian;
        public long sectionOffset;
        public long sectionEntrySize;
        public long indexOffset;
        public long indexEntrySize;
    }

    /** A program header: nameIndex = p_type, type = p_offset, flags = p_vaddr, size = p_memsz. */
    public static class SectionBase {
        public long nameIndex;
        public long type;
        public long flags;
        public long size;
    }

    /** offset = sh_info of a section header. */
    public static class IndexBase {
        public long offset;
    }

    /** A dynamic entry: first = d_tag, second = d_val. */
    public static class Pair {
        public long first;
        public long second;
    }
}
