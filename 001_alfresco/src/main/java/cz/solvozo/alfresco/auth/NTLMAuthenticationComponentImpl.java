/*
 * Subclasses Alfresco's NTLM authentication component so that, while the login resolver is
 * enabled, setCurrentUser first replaces the user name with the resolver's mapped login and then
 * lets the parent set the current user. While the resolver is disabled, the name reaches the
 * parent unchanged.
 */
package cz.solvozo.alfresco.auth;

import cz.solvozo.alfresco.utils.auth.NtlmLdapLoginResolver;

import net.sf.acegisecurity.Authentication;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NTLMAuthenticationComponentImpl extends org.alfresco.repo.security.authentication.ntlm.NTLMAuthenticationComponentImpl {

    private final static Logger log = LoggerFactory.getLogger(NTLMAuthenticationComponentImpl.class);

    /**
     * Must be injected before setCurrentUser runs, because it is dereferenced there with no null
     * check.
     */
    private NtlmLdapLoginResolver loginResolver;

    public void setLoginResolver(NtlmLdapLoginResolver loginResolver) {
        assert (loginResolver != null) : "loginResolver status must not be null";
        this.loginResolver = loginResolver;
    }

    @Override
    public Authentication setCurrentUser(String userName, AuthenticationComponent.UserNameValidationMode validationMode) {
        if (!loginResolver.isEnabled()) {
            return super.setCurrentUser(userName, validationMode);
        }
        // Only the logged change differs between the paths; both end in the same parent call, now
        // with the mapped name.
        String newUserName = loginResolver.getMappedLogin(userName);
        if (log.isTraceEnabled() && !newUserName.equals(userName)) {
            log.trace("changing current user '{}' -> '{}'", userName, newUserName);
        }
        userName = newUserName;
        return super.setCurrentUser(userName, validationMode);
    }



}
