// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication.ntlm;

import java.security.SecureRandom;
import java.util.Arrays;

import net.sf.acegisecurity.Authentication;
import net.sf.acegisecurity.BadCredentialsException;

import org.alfresco.jlan.server.auth.ntlm.NTLMResponses;
import org.alfresco.repo.security.authentication.AbstractAuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.NTLMMode;

/**
 * Pass-through mode. The domain controller is a stand-in: it checks passwords and NTLMv1
 * responses against the host's users file.
 */
public class NTLMAuthenticationComponentImpl extends AbstractAuthenticationComponent implements NLTMAuthenticator {
    private final SecureRandom random = new SecureRandom();

    protected void authenticateImpl(String userName, char[] password) throws AuthenticationException {
        String known = authorityService.getPassword(userName);
        if (known == null || !known.equals(new String(password))) {
            throw new AuthenticationException("domain controller refused " + userName);
        }
        setCurrentUser(userName);
    }

    public NTLMMode getNTLMMode() {
        return NTLMMode.PASS_THRU;
    }

    public Authentication authenticate(Authentication auth) throws AuthenticationException {
        NTLMPassthruToken token = (NTLMPassthruToken) auth;
        if (token.getResponse() == null) {
            // The challenge is eight random bytes made here; Alfresco's component asks a
            // pass-through server for it, over a session it keeps open until the response arrives.
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            token.setChallenge(new NTLMChallenge(challenge));
            return token;
        }
        String password = authorityService.getPassword(token.getName());
        if (password == null || !Arrays.equals(NTLMResponses.v1Response(NTLMResponses.md4(password), token.getChallenge().getBytes()), token.getResponse())) {
            throw new BadCredentialsException("domain controller refused " + token.getName());
        }
        return token;
    }

    public String getMD4HashedPassword(String userName) {
        return null;
    }
}
