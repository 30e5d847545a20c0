/*
 * Rewrites a login through the resolver before the standard person lookup, but only when
 * auto-creation is requested and the resolver is enabled; otherwise the user name passes through
 * unchanged.
 */
package cz.solvozo.alfresco.repository.acls;

import cz.solvozo.alfresco.utils.auth.NtlmLdapLoginResolver;

import org.alfresco.service.cmr.repository.NodeRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonServiceImpl extends org.alfresco.repo.security.person.PersonServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(PersonServiceImpl.class);

	private NtlmLdapLoginResolver loginResolver;

	public void setLoginResolver(NtlmLdapLoginResolver loginResolver) {
		assert (loginResolver != null) : "loginResolver status must not be null";
		this.loginResolver = loginResolver;
	}

	@Override
	public NodeRef getPerson(String userName, boolean autoCreateHomeFolderAndMissingPersonIfAllowed) {
		String login = userName;
		// The resolver is dereferenced here without a null check, so it must be set before any
		// call that requests auto-creation.
		if (autoCreateHomeFolderAndMissingPersonIfAllowed && loginResolver.isEnabled()) {
			String newLogin = loginResolver.getMappedLogin(login);
			// Trace output is written only when the mapping actually changed the name.
			if (log.isTraceEnabled() && !newLogin.equals(login)) {
				log.trace("getPerson user mapping: {} -> {}", login, newLogin);
			}
			login = newLogin;
		}
		return super.getPerson(login, autoCreateHomeFolderAndMissingPersonIfAllowed);
	}
}
