// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.Authentication;
import net.sf.acegisecurity.AuthenticationManager;
import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.UserDetails;
import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import net.sf.acegisecurity.providers.dao.User;
import net.sf.acegisecurity.providers.dao.UsernameNotFoundException;

import org.alfresco.repo.security.authentication.ntlm.NLTMAuthenticator;

/** MD4 mode: passwords of the users file, checked by the authentication manager. */
public class AuthenticationComponentImpl extends AbstractAuthenticationComponent implements NLTMAuthenticator {
    private AuthenticationManager authenticationManager;
    private final MD4PasswordEncoderImpl md4 = new MD4PasswordEncoderImpl();

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    protected UserDetails getUserDetails(String userName) {
        String password = authorityService.getPassword(userName);
        if (password == null) {
            throw new UsernameNotFoundException("unknown user " + userName);
        }
        return new User(userName, md4.encodePassword(password, null), true, true, true, true, new GrantedAuthority[0]);
    }

    /** null for a user not in the users file */
    public String getMD4HashedPassword(String userName) {
        // Alfresco reads an MD4 hash stored for the user, whereas this stub hashes the plain
        // password from the users file on every call.
        String password = authorityService.getPassword(userName);
        return password == null ? null : md4.encodePassword(password, null);
    }

    protected void authenticateImpl(String userName, char[] password) throws AuthenticationException {
        try {
            authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(userName, new String(password)));
        } catch (net.sf.acegisecurity.AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
        setCurrentUser(userName, UserNameValidationMode.CHECK_AND_FIX);
    }

    public NTLMMode getNTLMMode() {
        return NTLMMode.MD4_PROVIDER;
    }

    public Authentication authenticate(Authentication auth) throws AuthenticationException {
        throw new AuthenticationException("pass-through authentication is not supported in MD4 mode");
    }
}
