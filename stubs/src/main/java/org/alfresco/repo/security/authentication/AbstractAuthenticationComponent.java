// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.Authentication;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.transaction.TransactionService;

/** Sets the current user; CHECK_AND_FIX takes the user name of the person found (or made) for it. */
public abstract class AbstractAuthenticationComponent implements AuthenticationComponent {
    private PersonService personService;
    private NodeService nodeService;
    private TransactionService transactionService;
    protected AuthorityService authorityService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    protected PersonService getPersonService() {
        return personService;
    }

    protected NodeService getNodeService() {
        return nodeService;
    }

    protected TransactionService getTransactionService() {
        return transactionService;
    }

    public void authenticate(String userName, char[] password) throws AuthenticationException {
        authenticateImpl(userName, password);
    }

    protected abstract void authenticateImpl(String userName, char[] password) throws AuthenticationException;

    public Authentication setCurrentUser(String userName) {
        return setCurrentUser(userName, UserNameValidationMode.CHECK_AND_FIX);
    }

    public Authentication setCurrentUser(final String userName, UserNameValidationMode validationMode) {
        String name = userName;
        // CHECK passes the name through unchanged here, just as NONE does, and the system user
        // also goes through the person lookup; Alfresco skips validation for the system user.
        if (validationMode == UserNameValidationMode.CHECK_AND_FIX) {
            name = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
                public String doWork() {
                    NodeRef person = personService.getPerson(userName, true);
                    return (String) nodeService.getProperty(person, ContentModel.PROP_USERNAME);
                }
            });
        }
        return AuthenticationUtil.setFullyAuthenticatedUser(name);
    }

    public String getGuestUserName() {
        return "guest";
    }

    /**
     * Fixed at false here, whereas Alfresco's authentication components take this setting from
     * configuration.
     */
    public boolean guestUserAuthenticationAllowed() {
        return false;
    }
}
