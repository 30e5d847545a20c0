// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication.ntlm;

public class NTLMChallenge {
    private final byte[] bytes;

    public NTLMChallenge(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
