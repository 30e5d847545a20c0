// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

import java.nio.charset.StandardCharsets;

import org.alfresco.jlan.util.DataPacker;

/** One entry of a challenge's target information: type, length, UTF-16LE name. */
public class TargetInfo {
    private final int type;
    private final String name;

    public TargetInfo(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public byte[] getBytes() {
        byte[] value = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] b = new byte[4 + value.length];
        DataPacker.putIntelShort(type, b, 0);
        DataPacker.putIntelShort(value.length, b, 2);
        System.arraycopy(value, 0, b, 4, value.length);
        return b;
    }
}
