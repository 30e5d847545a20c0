// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication.ntlm;

import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;

/** A pass-through logon: first the domain controller's challenge, then the user's response to it. */
public class NTLMPassthruToken extends UsernamePasswordAuthenticationToken {
    private static final long serialVersionUID = 1L;

    private final String domain;
    private NTLMChallenge challenge;
    private String userName;
    private byte[] response;

    public NTLMPassthruToken(String domain) {
        super("", "");
        this.domain = domain;
    }

    public NTLMChallenge getChallenge() {
        return challenge;
    }

    public void setChallenge(NTLMChallenge challenge) {
        this.challenge = challenge;
    }

    public void setUserAndPassword(String userName, byte[] response, int passwordType) {
        this.userName = userName;
        this.response = response;
    }

    public String getName() {
        return userName;
    }

    public byte[] getResponse() {
        return response;
    }

    public boolean isGuestLogon() {
        return false;
    }
}
