// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

/**
 * Authenticate: LM response at 12, NT response at 20, domain at 28, user at 36, workstation at
 * 44, session key at 52, flags at 60.
 */
public class Type3NTLMMessage extends NTLMMessage {

    public Type3NTLMMessage(byte[] bytes) {
        buf = bytes;
    }

    public static Type3NTLMMessage build(int flags, byte[] lmResponse, byte[] ntResponse, String domain, String user, String workstation) {
        Type3NTLMMessage msg = new Type3NTLMMessage(null);
        msg.buf = build(3, 64, new int[] { 12, 20, 28, 36, 44, 52 }, new byte[][] { lmResponse, ntResponse,
                encode(domain, flags), encode(user, flags), encode(workstation, flags), new byte[0] }, 60, flags, null, 0);
        return msg;
    }

    protected int flagsOffset() {
        return 60;
    }

    public byte[] getLMHash() {
        return getBuffer(12);
    }

    public byte[] getNTLMHash() {
        return getBuffer(20);
    }

    public String getDomain() {
        return getString(28);
    }

    public String getUserName() {
        return getString(36);
    }

    public String getWorkstation() {
        return getString(44);
    }

    @Override
    public String toString() {
        return "[type3 user=" + getUserName() + ", domain=" + getDomain() + ", workstation=" + getWorkstation() + "]";
    }
}
