// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.alfresco.jlan.util.DataPacker;

/** Common layout of NTLMSSP messages: signature, type, then security buffers pointing into a payload. */
public abstract class NTLMMessage {
    public static final int FLAG_UNICODE = 0x1;
    public static final int FLAG_NTLM2_KEY = 0x80000;
    public static final int FLAG_TARGET_INFO = 0x800000;
    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    protected byte[] buf;

    /** The message type, or -1 when the bytes are no NTLMSSP message. */
    public static int isNTLMType(byte[] bytes) {
        if (bytes == null || bytes.length < 12 || !Arrays.equals(Arrays.copyOf(bytes, 8), SIGNATURE)) {
            return -1;
        }
        return DataPacker.getIntelInt(bytes, 8);
    }

    public byte[] getBytes() {
        return buf;
    }

    public int getFlags() {
        return DataPacker.getIntelInt(buf, flagsOffset());
    }

    public boolean hasFlag(int flag) {
        return (getFlags() & flag) != 0;
    }

    protected abstract int flagsOffset();

    protected byte[] getBuffer(int pos) {
        int len = DataPacker.getIntelShort(buf, pos);
        int off = DataPacker.getIntelInt(buf, pos + 4);
        return len == 0 || off + len > buf.length ? null : Arrays.copyOfRange(buf, off, off + len);
    }

    protected String getString(int pos) {
        byte[] b = getBuffer(pos);
        return b == null ? null : new String(b, hasFlag(FLAG_UNICODE) ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    protected static byte[] encode(String s, int flags) {
        return s == null ? new byte[0] : s.getBytes((flags & FLAG_UNICODE) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /** Lays out a message: the fixed header of headerLen bytes, then the buffers in the given order. */
    protected static byte[] build(int type, int headerLen, int[] bufferPos, byte[][] buffers, int flagsPos, int flags, byte[] fixed, int fixedPos) {
        byte[] header = new byte[headerLen];
        System.arraycopy(SIGNATURE, 0, header, 0, 8);
        DataPacker.putIntelInt(type, header, 8);
        DataPacker.putIntelInt(flags, header, flagsPos);
        if (fixed != null) {
            System.arraycopy(fixed, 0, header, fixedPos, fixed.length);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < buffers.length; i++) {
            DataPacker.putIntelShort(buffers[i].length, header, bufferPos[i]);
            DataPacker.putIntelShort(buffers[i].length, header, bufferPos[i] + 2);
            DataPacker.putIntelInt(headerLen + payload.size(), header, bufferPos[i] + 4);
            payload.write(buffers[i], 0, buffers[i].length);
        }
        byte[] result = Arrays.copyOf(header, headerLen + payload.size());
        System.arraycopy(payload.toByteArray(), 0, result, headerLen, payload.size());
        return result;
    }
}
