package com.nativelib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {
    @Test
    public void readsTheNeededLibrariesOfTheJdksLibjava() throws Exception {
        File lib = new File(System.getProperty("java.home"), "lib/libjava.so");
        List<String> needed = LibraryLoader.readNeeded(lib);
        assertTrue(needed.toString(), needed.contains("libjvm.so") && needed.contains("libc.so.6"));

        List<String> readelf = new ArrayList<>();
        Process p = new ProcessBuilder("readelf", "-d", lib.getPath()).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            Pattern shared = Pattern.compile("\\(NEEDED\\).*\\[(.*)\\]");
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = shared.matcher(line);
                if (m.find()) {
                    readelf.add(m.group(1));
                }
            }
        }
        assertEquals(readelf, needed);
    }
}
