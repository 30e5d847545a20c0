// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication.ntlm;

import net.sf.acegisecurity.Authentication;

import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.NTLMMode;

public interface NLTMAuthenticator {
    NTLMMode getNTLMMode();

    Authentication authenticate(Authentication auth) throws AuthenticationException;

    String getMD4HashedPassword(String userName);
}
