// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

public class NTLMCredentials implements WebCredentials {
    private static final long serialVersionUID = 1L;
    private final String userName;

    public NTLMCredentials(String userName, byte[] passwordHash) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "NTLM " + userName;
    }
}
