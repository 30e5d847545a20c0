// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

import net.sf.acegisecurity.Authentication;

/** What a logon keeps between the NTLM messages. */
public class NTLMLogonDetails {
    private String userName;
    private String workstation;
    private String domain;
    private String authServer;
    private boolean guest;
    private Type2NTLMMessage type2Message;
    private Authentication authenticationToken;
    private byte[] ntlmHashedPassword;

    public NTLMLogonDetails() {
    }

    public NTLMLogonDetails(String userName, String workstation, String domain, boolean guest, String authServer) {
        setDetails(userName, workstation, domain, guest, authServer);
    }

    /**
     * Unlike JLAN's class, which also stamps when the details were made and offers isGuest and
     * getAuthenticationServer, this stub keeps guest and authServer only for toString.
     */
    public void setDetails(String userName, String workstation, String domain, boolean guest, String authServer) {
        this.userName = userName;
        this.workstation = workstation;
        this.domain = domain;
        this.guest = guest;
        this.authServer = authServer;
    }

    public String getUserName() {
        return userName;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getDomain() {
        return domain;
    }

    public boolean hasType2Message() {
        return type2Message != null;
    }

    public Type2NTLMMessage getType2Message() {
        return type2Message;
    }

    public void setType2Message(Type2NTLMMessage type2Message) {
        this.type2Message = type2Message;
    }

    /** The challenge of the Type 2 message, null without one. */
    public byte[] getChallengeKey() {
        return type2Message == null ? null : type2Message.getChallenge();
    }

    public boolean hasAuthenticationToken() {
        return authenticationToken != null;
    }

    public Authentication getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(Authentication authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public boolean hasNTLMHashedPassword() {
        return ntlmHashedPassword != null;
    }

    public byte[] getNTLMHashedPassword() {
        return ntlmHashedPassword;
    }

    public void setNTLMHashedPassword(byte[] ntlmHashedPassword) {
        this.ntlmHashedPassword = ntlmHashedPassword;
    }

    @Override
    public String toString() {
        return "[" + domain + "\\" + userName + ", ws=" + workstation + ", server=" + authServer + (guest ? ", guest" : "") + "]";
    }
}
