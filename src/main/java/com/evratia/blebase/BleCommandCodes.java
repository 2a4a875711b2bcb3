/*
 * Defines a table of one-byte command constants for the BLE layer, one public static final byte
 * per name, with values running from 0x00 through 0x34 and no methods or state.
 */
package com.evratia.blebase;

/**
 * Every field is a compile-time constant, so callers can use them as switch case labels or in
 * other constant expressions.
 */
public class BleCommandCodes {
    /**
     * Most names carry the decimal form of their value, so cmd24 is 0x18 (24) and cmd35 is 0x23
     * (35); all values stay below 0x80, so the (byte) cast leaves each one unchanged.
     */
    public static final byte cmd24 = (byte) 0x18;
    public static final byte cmd25 = (byte) 0x19;
    public static final byte cmd26 = (byte) 0x1a;
    public static final byte cmd27 = (byte) 0x1b;
    public static final byte cmd28 = (byte) 0x1c;
    public static final byte cmd29 = (byte) 0x1d;
    public static final byte cmd30 = (byte) 0x1e;
    public static final byte cmd31 = (byte) 0x1f;
    public static final byte cmd32 = (byte) 0x20;
    public static final byte cmd33 = (byte) 0x21;
    public static final byte cmd34 = (byte) 0x22;
    public static final byte cmd35 = (byte) 0x23;

    public static final byte cmd36 = (byte) 0x24;
    public static final byte cmd37 = (byte) 0x25;
    public static final byte cmd38 = (byte) 0x26;
    public static final byte cmd39 = (byte) 0x27;
    public static final byte cmd40 = (byte) 0x28;
    public static final byte cmd41 = (byte) 0x29;
    public static final byte cmd42 = (byte) 0x2a;
    public static final byte cmd43 = (byte) 0x2b;
    public static final byte cmd44 = (byte) 0x2c;
    public static final byte cmd45 = (byte) 0x2d;
    public static final byte cmd46 = (byte) 0x2e;

    public static final byte cmd47 = (byte) 0x2f;
    public static final byte cmd48 = (byte) 0x30;
    public static final byte cmd49 = (byte) 0x31;
    /**
     * cmd0a and cmd0c both hold 0x00, and cmd1b and cmd1d both hold 0x01, so one switch cannot
     * list both members of either pair as case labels, and comparing a received byte against them
     * cannot tell the pair apart.
     */
    public static final byte cmd0a = (byte) 0x00;
    public static final byte cmd50 = (byte) 0x32;
    public static final byte cmd51 = (byte) 0x33;
    public static final byte cmd52 = (byte) 0x34;
    public static final byte cmd1b = (byte) 0x01;
    public static final byte cmd0c = (byte) 0x00;
    public static final byte cmd1d = (byte) 0x01;

    /**
     * cmd2 to cmd23 follow the same decimal naming, e.g. cmd10 is 0x0a and cmd16 is 0x10.
     */
    public static final byte cmd2 = (byte) 0x02;
    public static final byte cmd3 = (byte) 0x03;
    public static final byte cmd4 = (byte) 0x04;
    public static final byte cmd5 = (byte) 0x05;
    public static final byte cmd6 = (byte) 0x06;
    public static final byte cmd7 = (byte) 0x07;
    public static final byte cmd8 = (byte) 0x08;
    public static final byte cmd9 = (byte) 0x09;
    public static final byte cmd10 = (byte) 0x0a;
    public static final byte cmd11 = (byte) 0x0b;
    public static final byte cmd12 = (byte) 0x0c;
    public static final byte cmd13 = (byte) 0x0d;
    public static final byte cmd14 = (byte) 0x0e;
    public static final byte cmd15 = (byte) 0x0f;
    public static final byte cmd16 = (byte) 0x10;
    public static final byte cmd17 = (byte) 0x11;
    public static final byte cmd18 = (byte) 0x12;
    public static final byte cmd19 = (byte) 0x13;
    public static final byte cmd20 = (byte) 0x14;
    public static final byte cmd21 = (byte) 0x15;
    public static final byte cmd22 = (byte) 0x16;
    public static final byte cmd23 = (byte) 0x17;
}
