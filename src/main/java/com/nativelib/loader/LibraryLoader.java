package com.nativelib.loader;

import android.content.Context;

import com.torrebex.parser.structs.BinaryFormat;
import com.torrebex.parser.structs.ByteReader;
import com.torrebex.parser.structs.Header32;
import com.torrebex.parser.structs.Header64;
import com.torrebex.parser.structs.Index32;
import com.torrebex.parser.structs.Index64;
import com.torrebex.parser.structs.Pair32;
import com.torrebex.parser.structs.Pair64;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads a native library by path: its dependencies that lie in the same folder first (the
 * dynamic linker below API 23 does not look in the app's folder), then the library itself.
 */
public class LibraryLoader {
    private static final Set<String> loaded = new HashSet<>();

    /** name: "libX", "X" or "libX.so". A library already loaded is not loaded again. */
    public static synchronized void loadLibrary(Context context, String name) {
        String stripped = name.replaceFirst("^lib", "").replaceFirst("\\.so$", "");
        String fileName = System.mapLibraryName(stripped);
        if (loaded.contains(fileName)) {
            return;
        }
        List<String> dirs = new ArrayList<>();
        if (context != null && context.getApplicationInfo().nativeLibraryDir != null) {
            dirs.add(context.getApplicationInfo().nativeLibraryDir);
        }
        String path = System.getProperty("java.library.path");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                dirs.add(dir);
            }
        }
        for (String dir : dirs) {
            File file = new File(dir, fileName);
            if (file.isFile()) {
                load(file);
                return;
            }
        }
        System.loadLibrary(stripped);
        loaded.add(fileName);
    }

    private static void load(File file) {
        loaded.add(file.getName());
        try {
            for (String needed : readNeeded(file)) {
                File dependency = new File(file.getParentFile(), needed);
                if (dependency.isFile() && !loaded.contains(needed)) {
                    load(dependency);
                }
            }
            System.load(file.getAbsolutePath());
        } catch (IOException e) {
            loaded.remove(file.getName());
            throw (UnsatisfiedLinkError) new UnsatisfiedLinkError("cannot read " + file).initCause(e);
        } catch (RuntimeException | Error e) {
            loaded.remove(file.getName());
            throw e;
        }
    }

    /** The DT_NEEDED names of an ELF shared object, in file order. */
    static List<String> readNeeded(File file) throws IOException {
        try (ByteReader reader = new ByteReader(file)) {
            ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            if (reader.readInt(buf, 0) != 0x7F454C46L) {
                throw new IOException("not an ELF file: " + file);
            }
            boolean is64 = reader.readByte(buf, 4) == 2;
            BinaryFormat.FileHeader header = new BinaryFormat.FileHeader();
            header.bigEndian = reader.readByte(buf, 5) == 2;
            buf.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            header.sectionOffset = is64 ? reader.readLong(buf, 32) : reader.readInt(buf, 28);
            header.indexOffset = is64 ? reader.readLong(buf, 40) : reader.readInt(buf, 32);
            header.sectionEntrySize = reader.readShort(buf, is64 ? 54 : 42);
            long count = reader.readShort(buf, is64 ? 56 : 44);
            header.indexEntrySize = reader.readShort(buf, is64 ? 58 : 46);
            if (count == 0xFFFF) {
                // PN_XNUM: the real count is sh_info of section header 0
                count = (is64 ? new Index64(reader, header, 0) : new Index32(reader, header, 0)).offset;
            }

            long dynamicOffset = -1;
            List<BinaryFormat.SectionBase> loads = new ArrayList<>();
            for (long i = 0; i < count; i++) {
                BinaryFormat.SectionBase ph = is64 ? new Header64(reader, header, i) : new Header32(reader, header, i);
                if (ph.nameIndex == 2) {
                    dynamicOffset = ph.type;
                } else if (ph.nameIndex == 1) {
                    loads.add(ph);
                }
            }
            List<String> result = new ArrayList<>();
            if (dynamicOffset < 0) {
                return result;
            }

            List<Long> names = new ArrayList<>();
            long strtab = -1;
            for (int i = 0; ; i++) {
                BinaryFormat.Pair entry = is64 ? new Pair64(reader, header, dynamicOffset, i) : new Pair32(reader, header, dynamicOffset, i);
                if (entry.first == 0) {
                    break;
                } else if (entry.first == 1) {
                    names.add(entry.second);
                } else if (entry.first == 5) {
                    strtab = entry.second;
                }
            }
            long strtabOffset = -1;
            for (BinaryFormat.SectionBase ph : loads) {
                if (ph.flags <= strtab && strtab < ph.flags + ph.size) {
                    strtabOffset = strtab - ph.flags + ph.type;
                }
            }
            if (strtabOffset < 0 && !names.isEmpty()) {
                throw new IOException("DT_STRTAB not in a PT_LOAD segment: " + file);
            }
            for (long name : names) {
                result.add(reader.readString(buf, strtabOffset + name));
            }
            return result;
        }
    }
}
