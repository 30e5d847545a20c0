// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.providers.encoding.PasswordEncoder;

import org.alfresco.jlan.server.auth.ntlm.NTLMResponses;
import org.apache.commons.codec.binary.Hex;

/** Hex of the MD4 of the UTF-16LE password, as NTLM needs it. */
public class MD4PasswordEncoderImpl implements PasswordEncoder {

    public String encodePassword(String rawPass, Object salt) {
        return new String(Hex.encodeHex(NTLMResponses.md4(rawPass)));
    }

    public boolean isPasswordValid(String encPass, String rawPass, Object salt) {
        return encodePassword(rawPass, salt).equalsIgnoreCase(encPass);
    }
}
