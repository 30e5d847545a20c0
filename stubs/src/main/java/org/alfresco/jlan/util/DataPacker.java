// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.util;

/** Little-endian ("Intel") packing. */
public class DataPacker {

    public static void putIntelInt(int value, byte[] buf, int pos) {
        for (int i = 0; i < 4; i++) {
            buf[pos + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void putIntelShort(int value, byte[] buf, int pos) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >>> 8);
    }

    public static void putIntelLong(long value, byte[] buf, int pos) {
        for (int i = 0; i < 8; i++) {
            buf[pos + i] = (byte) (value >>> (8 * i));
        }
    }

    public static int getIntelInt(byte[] buf, int pos) {
        return (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8 | (buf[pos + 2] & 0xff) << 16 | (buf[pos + 3] & 0xff) << 24;
    }

    public static int getIntelShort(byte[] buf, int pos) {
        return (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8;
    }
}
