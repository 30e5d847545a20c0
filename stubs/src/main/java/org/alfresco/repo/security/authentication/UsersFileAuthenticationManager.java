// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.Authentication;
import net.sf.acegisecurity.AuthenticationManager;
import net.sf.acegisecurity.BadCredentialsException;
import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;

import org.alfresco.service.cmr.security.AuthorityService;

/** Checks a user name and password against the host's users file. */
public class UsersFileAuthenticationManager implements AuthenticationManager {
    private final AuthorityService authorityService;

    public UsersFileAuthenticationManager(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public Authentication authenticate(Authentication auth) {
        String password = authorityService.getPassword(auth.getName());
        if (password == null || !password.equals(String.valueOf(auth.getCredentials()))) {
            throw new BadCredentialsException("bad user name or password: " + auth.getName());
        }
        return new UsernamePasswordAuthenticationToken(auth.getName(), auth.getCredentials(), new GrantedAuthority[0]);
    }
}
