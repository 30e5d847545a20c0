// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** Challenge: target name buffer at 12, flags at 20, challenge at 24, target information buffer at 40. */
public class Type2NTLMMessage extends NTLMMessage {

    /** The target information goes in only when the flags ask for it. */
    public void buildType2(int flags, String target, byte[] challenge, byte[] context, List<TargetInfo> tList) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (tList != null && (flags & FLAG_TARGET_INFO) != 0) {
            for (TargetInfo t : tList) {
                byte[] b = t.getBytes();
                info.write(b, 0, b.length);
            }
            info.write(new byte[4], 0, 4);
        }
        byte[] fixed = Arrays.copyOf(challenge, 16);
        if (context != null) {
            System.arraycopy(context, 0, fixed, 8, 8);
        }
        int allFlags = flags | 0x4 | 0x10000;
        buf = build(2, 48, new int[] { 12, 40 }, new byte[][] { encode(target, allFlags), info.toByteArray() }, 20, allFlags, fixed, 24);
    }

    public Type2NTLMMessage() {
    }

    public Type2NTLMMessage(byte[] bytes) {
        buf = bytes;
    }

    protected int flagsOffset() {
        return 20;
    }

    public byte[] getChallenge() {
        return Arrays.copyOfRange(buf, 24, 32);
    }

    @Override
    public String toString() {
        return "[type2 flags=0x" + Integer.toHexString(getFlags()) + "]";
    }
}
