/*
 * Static helpers that turn raw protocol bytes and bitmasks into readable names, and a few names
 * back into codes. toUnsigned underlies the byte-based helpers and aliases by widening a signed
 * byte to 0..255. Bitmask decoders such as sourceFlagsToNames test fixed bits from lowest to
 * highest and collect a name for each set bit. Single-code lookups use a switch with a fallback
 * for unmatched codes, either an empty string or a default name. The class keeps no state, so
 * calls can be made in any order and from any thread.
 */
package com.evratia.blebase;

import java.util.ArrayList;

/**
 * Every member is static; the class is used only through its static helpers and holds no instance
 * data.
 */
public class ByteConverter {

    /**
     * byte转无符号整形
     *
     * @param b
     * @return
     */
    public static Integer toUnsigned(byte b) {
        // Masking with 0xFF drops the sign extension that Java applies when widening a byte, so
        // (byte)0xFF, which is -1, becomes 255 rather than -1; the result always lies in 0..255
        // and is returned boxed.
        return b & 0xFF;
    }


    /**
     * 波段名称转编号，未知名称返回1
     *
     * @param band
     * @return
     */
    public static byte parseBandCode(String band) {
        // An unknown name maps to 1, the same code as "FM1", so the caller cannot tell the two
        // apart. A null band throws NullPointerException from the String switch.
        byte code = 1;
        // Matching is exact and case-sensitive, so "fm1" or "FM1 " falls through to the default.
        switch (band) {
            case "FM1":
                code = 1;
                break;
            case "FM2":
                code = 2;
                break;
            case "FM3":
                code = 3;
                break;
            case "AM1":
                code = 4;
                break;
            case "AM2":
                code = 5;
                break;
            case "RDS/RBDS1":
                code = 6;
                break;
            case "RDS/RBDS2":
                code = 7;
                break;
            case "Weather":
                code = 8;
                break;
        }
        return code;
    }

    /**
     * Each of the 22 low bits from 0x0001 to 0x200000 is tested on its own, and matching names are
     * added in ascending bit order, so several sources can be reported at once. For example,
     * 0x0021 gives ["Radio", "Bluetooth"]. Zero gives an empty list, and bits above 0x200000 are
     * ignored.
     */
    public static ArrayList<String> sourceFlagsToNames(int sourceFlags) {
        ArrayList<String> result = new ArrayList<>();

        if ((sourceFlags & 0x0001) == 0x0001) {
            result.add("Radio");
        }
        if ((sourceFlags & 0x0002) == 0x0002) {
            result.add("Media DISC");
        }
        if ((sourceFlags & 0x0004) == 0x0004) {
            result.add("Media USB");
        }
        if ((sourceFlags & 0x0008) == 0x0008) {
            result.add("Media USB2");
        }
        if ((sourceFlags & 0x0010) == 0x0010) {
            result.add("Media SD");
        }
        if ((sourceFlags & 0x0020) == 0x0020) {
            result.add("Bluetooth");
        }
        if ((sourceFlags & 0x0040) == 0x0040) {
            result.add("iPod");
        }
        if ((sourceFlags & 0x0080) == 0x0080) {
            result.add("Pandora");
        }
        if ((sourceFlags & 0x0100) == 0x0100) {
            result.add("Aux");
        }
        if ((sourceFlags & 0x0200) == 0x0200) {
            result.add("F Aux");
        }
        if ((sourceFlags & 0x0400) == 0x0400) {
            result.add("R Aux");
        }
        if ((sourceFlags & 0x0800) == 0x0800) {
            result.add("SiriusXM");
        }
        if ((sourceFlags & 0x1000) == 0x1000) {
            result.add("Weather");
        }
        if ((sourceFlags & 0x2000) == 0x2000) {
            result.add("USB");
        }
        if ((sourceFlags & 0x4000) == 0x4000) {
            result.add("SD");
        }
        if ((sourceFlags & 0x8000) == 0x8000) {
            result.add("R Camera");
        }
        if ((sourceFlags & 0x10000) == 0x10000) {
            result.add("F Camera");
        }
        if ((sourceFlags & 0x20000) == 0x20000) {
            result.add("ATV");
        }
        if ((sourceFlags & 0x40000) == 0x40000) {
            result.add("DTV");
        }
        if ((sourceFlags & 0x80000) == 0x80000) {
            result.add("Mobile Link");
        }
        if ((sourceFlags & 0x100000) == 0x100000) {
            result.add("GPS");
        }
        if ((sourceFlags & 0x200000) == 0x200000) {
            result.add("DAB");
        }
        return result;
    }

    /**
     * Reads length bytes starting at offset and picks one of two decodings; offset + length must
     * not exceed bytes.length, or indexing throws. If every byte is 1..127, with a zero allowed
     * only in the last position, each byte becomes one char. Otherwise the bytes are read as
     * little-endian two-byte code units. A length of 0 gives an empty string.
     */
    public static String toText(byte[] bytes, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean isAscii = true;
        for (int i = 0; i < length; i++) {
            // A zero byte before the last position forces the two-byte path. For example, 0x41
            // 0x00 0x42 0x00 has a zero at index 1, so it is not treated as single-byte text. A
            // trailing zero alone keeps the single-byte path.
            if (toUnsigned(bytes[offset + i]) <= 127 && (toUnsigned(bytes[offset + i]) != 0 || i == length - 1)) {
                continue;
            }
            isAscii = false;
            break;
        }

        if (isAscii) {
            for (int i = 0; i < length; i++) {
                // Each byte maps straight to the char with the same value. A permitted trailing
                // zero is appended too: 0x48 0x69 0x00 gives "Hi" followed by a U+0000 char.
                stringBuilder.append((char) toUnsigned(bytes[i + offset]).intValue());
            }
        } else {
            // Integer division means an odd length drops the final byte.
            for (int i = 0; i < length / 2; i++) {
                // The low byte comes first and the high byte second. Tracing 0x41 0x00 0x42 0x00
                // gives 0x0041 and 0x0042, so the result is "AB".
                int code = (toUnsigned(bytes[2 * i + offset + 1]) << 8) | toUnsigned(bytes[2 * i + offset]);
                stringBuilder.append((char) code);
            }
        }

        return stringBuilder.toString();
    }

    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;


    /**
     * This uses the same bit-per-name scheme as sourceFlagsToNames over the eight low bits
     * 0x01..0x80. For example, 0x12 gives ["datetime", "beep"]; higher bits are ignored and zero
     * yields an empty list.
     */
    public static ArrayList<String> settingFlagsToNames(int settingFlags) {
        ArrayList<String> result = new ArrayList<>();

        if ((settingFlags & 0x0001) == 0x0001) {
            result.add("theme");
        }
        if ((settingFlags & 0x0002) == 0x0002) {
            result.add("datetime");
        }
        if ((settingFlags & 0x0004) == 0x0004) {
            result.add("light");
        }
        if ((settingFlags & 0x0008) == 0x0008) {
            result.add("rds");
        }
        if ((settingFlags & 0x0010) == 0x0010) {
            result.add("beep");
        }
        if ((settingFlags & 0x0020) == 0x0020) {
            result.add("version");
        }
        if ((settingFlags & 0x0040) == 0x0040) {
            result.add("manual");
        }
        if ((settingFlags & 0x0080) == 0x0080) {
            result.add("steering");
        }

        return result;
    }

    /**
     * Ten bits, 0x0001..0x0200, are decoded in ascending order. For example, 0x0305 gives ["inc",
     * "mute", "accept", "hang"]. Any bit above 0x0200 is ignored.
     */
    public static ArrayList<String> keyFlagsToNames(int keyFlags) {
        ArrayList<String> result = new ArrayList<>();

        if ((keyFlags & 0x0001) == 0x0001) {
            result.add("inc");
        }
        if ((keyFlags & 0x0002) == 0x0002) {
            result.add("dec");
        }
        if ((keyFlags & 0x0004) == 0x0004) {
            result.add("mute");
        }
        if ((keyFlags & 0x0008) == 0x0008) {
            result.add("src");
        }

        if ((keyFlags & 0x0010) == 0x0010) {
            result.add("prev");
        }
        if ((keyFlags & 0x0020) == 0x0020) {
            result.add("next");
        }
        if ((keyFlags & 0x0040) == 0x0040) {
            result.add("play");
        }
        if ((keyFlags & 0x0080) == 0x0080) {
            result.add("power");
        }

        if ((keyFlags & 0x0100) == 0x0100) {
            result.add("accept");
        }
        if ((keyFlags & 0x0200) == 0x0200) {
            result.add("hang");
        }

        return result;
    }

    /**
     * This reverses keyFlagsToNames for one name at a time, so OR-ing results builds a mask: "inc"
     * | "mute" is 0x0005, which keyFlagsToNames turns back into ["inc", "mute"]. Because equals is
     * called on the literal, a null or unknown name returns 0 instead of throwing.
     */
    public static int keyNameToFlag(String keyName) {
        if ("inc".equals(keyName)) {
            return 0x0001;
        }
        if ("dec".equals(keyName)) {
            return 0x0002;
        }
        if ("mute".equals(keyName)) {
            return 0x0004;
        }
        if ("src".equals(keyName)) {
            return 0x0008;
        }
        if ("prev".equals(keyName)) {
            return 0x0010;
        }
        if ("next".equals(keyName)) {
            return 0x0020;
        }
        if ("play".equals(keyName)) {
            return 0x0040;
        }
        if ("power".equals(keyName)) {
            return 0x0080;
        }
        if ("accept".equals(keyName)) {
            return 0x0100;
        }
        if ("hang".equals(keyName)) {
            return 0x0200;
        }

        return 0;
    }




    /**
     * This reverses languageName for the 13 listed codes. An unlisted name keeps 0, the same code
     * as "en". Unlike keyNameToFlag, a null name throws NullPointerException from the String
     * switch.
     */
    public static byte languageNameToCode(String languageName) {
        byte code = 0;
        switch (languageName) {
            case "en":
                code = 0;
                break;
            case "zh":
                code = 1;
                break;
            case "de":
                code = 2;
                break;
            case "es":
                code = 3;
                break;
            case "pt":
                code = 4;
                break;
            case "ru":
                code = 5;
                break;
            case "ar":
                code = 6;
                break;
            case "th":
                code = 7;
                break;
            case "ms":
                code = 8;
                break;
            case "in":
                code = 9;
                break;
            case "iw":
                code = 10;
                break;
            case "tr":
                code = 11;
                break;
            case "fa":
                code = 12;
                break;
        }
        return code;
    }




    /**
     * The high nibble chooses the family and the low nibble must be 0..5: 0x13 gives "eq9", while
     * 0x16 or 0x40 fall back to "eq7". A null value throws when auto-unboxed for the comparison.
     * These ranges differ from the exact codes that equalizerName accepts.
     */
    public static String equalizerModeName(Integer value) {
        if (value >= 0x00 && value <= 0x05) {
            return "eq7";
        } else if (value >= 0x10 && value <= 0x15) {
            return "eq9";
        } else if (value >= 0x20 && value <= 0x25) {
            return "eq15";
        } else if (value >= 0x30 && value <= 0x35) {
            return "eq20";
        } else {
            return "eq7";
        }
    }




    /**
     * This is the reverse of parseBandCode. Codes outside 0x01..0x08 give an empty string rather
     * than a default name.
     */
    public static String toBand(byte band) {
        String bandName = "";
        switch (band) {
            case 0x01:
                bandName = "FM1";
                break;
            case 0x02:
                bandName = "FM2";
                break;
            case 0x03:
                bandName = "FM3";
                break;
            case 0x04:
                bandName = "AM1";
                break;
            case 0x05:
                bandName = "AM2";
                break;
            case 0x06:
                bandName = "RDS/RBDS1";
                break;
            case 0x07:
                bandName = "RDS/RBDS2";
                break;
            case 0x08:
                bandName = "Weather";
                break;
        }
        return bandName;
    }

    /**
     * Unlike sourceFlagsToNames, this returns only one name: the lowest set bit wins. So 0x0021
     * gives "Radio" and 0x0020 gives "Bluetooth".
     */
    public static String sourceFlagsToName(int sourceFlag) {
        String sourceName = "Radio";

        if ((sourceFlag & 0x0001) == 0x0001) {
            sourceName = "Radio";
        } else if ((sourceFlag & 0x0002) == 0x0002) {
            sourceName = "Media DISC";
        } else if ((sourceFlag & 0x0004) == 0x0004) {
            sourceName = "Media USB";
        } else if ((sourceFlag & 0x0008) == 0x0008) {
            sourceName = "Media USB2";
        } else if ((sourceFlag & 0x0010) == 0x0010) {
            sourceName = "Media SD";
        } else if ((sourceFlag & 0x0020) == 0x0020) {
            sourceName = "Bluetooth";
        } else if ((sourceFlag & 0x0040) == 0x0040) {
            sourceName = "iPod";
        } else if ((sourceFlag & 0x0080) == 0x0080) {
            sourceName = "Pandora";
        } else if ((sourceFlag & 0x0100) == 0x0100) {
            sourceName = "Aux";
        } else if ((sourceFlag & 0x0200) == 0x0200) {
            sourceName = "F Aux";
        } else if ((sourceFlag & 0x0400) == 0x0400) {
            sourceName = "R Aux";
        } else if ((sourceFlag & 0x0800) == 0x0800) {
            sourceName = "SiriusXM";
        } else if ((sourceFlag & 0x1000) == 0x1000) {
            sourceName = "Weather";
        } else if ((sourceFlag & 0x2000) == 0x2000) {
            sourceName = "USB";
        } else if ((sourceFlag & 0x4000) == 0x4000) {
            sourceName = "SD";
        } else if ((sourceFlag & 0x8000) == 0x8000) {
            sourceName = "R Camera";
        } else if ((sourceFlag & 0x10000) == 0x10000) {
            sourceName = "F Camera";
        } else if ((sourceFlag & 0x20000) == 0x20000) {
            sourceName = "ATV";
        } else if ((sourceFlag & 0x40000) == 0x40000) {
            sourceName = "DTV";
        } else if ((sourceFlag & 0x80000) == 0x80000) {
            sourceName = "Mobile Link";
        } else if ((sourceFlag & 0x100000) == 0x100000) {
            sourceName = "GPS";
        } else if ((sourceFlag & 0x200000) == 0x200000) {
            sourceName = "DAB";
        } else if (sourceFlag == 0x00000000) {
            sourceName = "POW";
        }

        return sourceName;
    }

    /**
     * Codes 0x00..0x06 have names; any other byte, including a negative one, gives an empty
     * string.
     */
    public static String regionName(byte region) {
        switch (region) {
            case 0x00:
                return "OIRT";
            case 0x01:
                return "EUROPE";
            case 0x02:
                return "USA";
            case 0x03:
                return "USA2";
            case 0x04:
                return "LATIN";
            case 0x05:
                return "BRAZIL";
            case 0x06:
                return "JAPAN";
            default:
                return "";
        }
    }

    /**
     * Only 0x01 has a name; every other value, including 0x00, gives an empty string.
     */
    public static String trafficName(byte traffic) {
        switch (traffic) {
            case 0x01:
                return "TRAFFIC";
            default:
                return "";
        }
    }

    /**
     * Only exactly 0x01 means "on"; 0x00, 0x02 or any other byte reads as "off".
     */
    public static String toOnOff(byte state) {
        switch (state) {
            case 0x01:
                return "on";
            default:
                return "off";
        }
    }

    /**
     * Only 0x00 selects "rds"; every other byte is reported as "rbds".
     */
    public static String rdsStandardName(byte standard) {
        switch (standard) {
            case 0x00:
                return "rds";
            default:
                return "rbds";
        }
    }

    /**
     * These are exact byte values: 0x12 and 0x13 are the "_vol" forms of eq15 and eq20. Anything
     * unmatched, including 0x00 and 0x11, returns "eq7".
     */
    public static String equalizerName(byte equalizer) {
        if (equalizer == 0x01) {
            return "eq9";
        } else if (equalizer == 0x02) {
            return "eq15";
        } else if (equalizer == 0x12) {
            return "eq15_vol";
        } else if (equalizer == 0x03) {
            return "eq20";
        } else if (equalizer == 0x13) {
            return "eq20_vol";
        } else {
            return "eq7";
        }
    }

    /**
     * Only 0x01 maps to "dvd"; any other byte falls back to "usb".
     */
    public static String mediaSourceName(byte media) {
        switch (media) {
            case 0x01:
                return "dvd";
            default:
                return "usb";
        }
    }

    /**
     * Codes 0x00..0x07 are named; any other value gives an empty string, which callers can use to
     * spot an unknown control.
     */
    public static String mediaControlName(byte control) {
        switch (control) {
            case 0x00:
                return "PLAY";
            case 0x01:
                return "PAUSE";
            case 0x02:
                return "NEXT";
            case 0x03:
                return "PREV";
            case 0x04:
                return "FF";
            case 0x05:
                return "REW";
            case 0x06:
                return "STOP";
            case 0x07:
                return "directory change";
            default:
                return "";
        }
    }

    /**
     * 0x00 gives a real label, "No disc", while codes past 0x0A give an empty string, so callers
     * can tell no disc from an unknown type.
     */
    public static String discTypeName(byte discType) {
        switch (discType) {
            case 0x00:
                return "No disc";
            case 0x01:
                return "DVD";
            case 0x02:
                return "CD";
            case 0x03:
                return "DVDRW";
            case 0x04:
                return "CD-DA";
            case 0x05:
                return "SVCD";
            case 0x06:
                return "VCD";
            case 0x07:
                return "MP3";
            case 0x08:
                return "WMA";
            case 0x09:
                return "MP4";
            case 0x0A:
                return "JPEG";
            default:
                return "";
        }
    }

    /**
     * Seven fixed colours cover 0x00..0x06; every other byte is reported as "auto".
     */
    public static String colorName(byte theme) {
        switch (theme) {
            case 0x00:
                return "blue";
            case 0x01:
                return "green";
            case 0x02:
                return "red";
            case 0x03:
                return "orange";
            case 0x04:
                return "purple";
            case 0x05:
                return "cyan";
            case 0x06:
                return "white";
            default:
                return "auto";
        }
    }

    /**
     * 0x00 and any code outside 0x01..0x0C both return "en". That keeps round trips through
     * languageNameToCode consistent, since "en" encodes as 0.
     */
    public static String languageName(byte language) {
        switch (language) {
            case 0x01:
                return "zh";
            case 0x02:
                return "de";
            case 0x03:
                return "es";
            case 0x04:
                return "pt";
            case 0x05:
                return "ru";
            case 0x06:
                return "ar";
            case 0x07:
                return "th";
            case 0x08:
                return "ms";
            case 0x09:
                return "in";
            case 0x0A:
                return "iw";
            case 0x0B:
                return "tr";
            case 0x0C:
                return "fa";
            default:
                return "en";
        }
    }

    /**
     * Only 0x01..0x03 are named; 0x00 and any other byte read as "loading".
     */
    public static String searchStateName(byte state) {
        switch (state) {
            case 0x01:
                return "play";
            case 0x02:
                return "stop";
            case 0x03:
                return "search";
            default:
                return "loading";
        }
    }

    /**
     * Codes 0x01..0x1F each have a name. 0x00 is grouped with the default, so it and any larger or
     * negative byte return "None".
     */
    public static String programTypeName(byte programType) {
        switch (programType) {
            case 0x01:
                return "News";
            case 0x02:
                return "Affair";
            case 0x03:
                return "Information";
            case 0x04:
                return "Sports";
            case 0x05:
                return "Education";
            case 0x06:
                return "Drama";
            case 0x07:
                return "Culture";
            case 0x08:
                return "Science";
            case 0x09:
                return "Varied";
            case 0x0A:
                return "PopMusic";
            case 0x0B:
                return "RockMusic";
            case 0x0C:
                return "EasyMusic";
            case 0x0D:
                return "LightMusic";
            case 0x0E:
                return "Classics";
            case 0x0F:
                return "OtherMusic";
            case 0x10:
                return "Weather";
            case 0x11:
                return "Finance";
            case 0x12:
                return "Child";
            case 0x13:
                return "SocialAffair";
            case 0x14:
                return "Religion";
            case 0x15:
                return "PhoneIn";
            case 0x16:
                return "Travel";
            case 0x17:
                return "Leisure";
            case 0x18:
                return "JazzMusic";
            case 0x19:
                return "CountryMusic";
            case 0x1A:
                return "NationaMusic";
            case 0x1B:
                return "OldiesMusic";
            case 0x1C:
                return "FolkMusic";
            case 0x1D:
                return "Documentary";
            case 0x1E:
                return "AlarmTest";
            case 0x1F:
                return "Alarm";
            case 0x00:
            default:
                return "None";
        }
    }


    /**
     * These four aliases behave the same: each returns the unsigned 0..255 value, unboxed from
     * toUnsigned's Integer into a plain int.
     */
    public static int toInt(byte b) { return toUnsigned(b); }
    public static int toDisplayValue(byte b) { return toUnsigned(b); }
    public static int convertByte(byte b) { return toUnsigned(b); }
    public static int byteToInt(byte b) { return toUnsigned(b); }
    /**
     * This delegates to parseBandCode, so the same fallback to 1 for unknown names and the
     * NullPointerException on null apply here.
     */
    public static byte toByte(String band) { return parseBandCode(band); }
}
