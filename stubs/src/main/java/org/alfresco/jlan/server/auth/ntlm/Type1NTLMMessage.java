// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

/** Negotiate: flags at 12, domain buffer at 16, workstation buffer at 24. */
public class Type1NTLMMessage extends NTLMMessage {

    public Type1NTLMMessage(byte[] bytes) {
        buf = bytes;
    }

    public static Type1NTLMMessage build(int flags, String domain, String workstation) {
        return new Type1NTLMMessage(build(1, 32, new int[] { 16, 24 }, new byte[][] { encode(domain, 0), encode(workstation, 0) }, 12, flags, null, 0));
    }

    protected int flagsOffset() {
        return 12;
    }

    /** The supplied domain, always in OEM characters; null when none. */
    public String getDomain() {
        if (buf.length < 32) {
            return null;
        }
        byte[] b = getBuffer(16);
        return b == null ? null : new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return "[type1 flags=0x" + Integer.toHexString(getFlags()) + ", domain=" + getDomain() + "]";
    }
}
