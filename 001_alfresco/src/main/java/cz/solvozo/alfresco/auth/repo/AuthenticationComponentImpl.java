/*
 * Extends Alfresco's authentication component so a login can succeed either as an ordinary
 * Alfresco user or through a login mapped by NtlmLdapLoginResolver and checked against a stored
 * MD4 password hash. When authenticateAlfrescoUsers is on, authenticateImpl first tries the
 * injected AuthenticationManager and falls back to authenticateMappedUser on bad credentials.
 * getMD4HashedPassword follows the same order, asking the parent first and then reading the hash
 * from the mapped person node. The flag comes from the injected Configuration and is re-read on
 * each change event this class receives as a listener.
 */
package cz.solvozo.alfresco.auth.repo;

import cz.solvozo.alfresco.utils.auth.NtlmLdapLoginResolver;
import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Properties;

import net.sf.acegisecurity.AuthenticationManager;
import net.sf.acegisecurity.BadCredentialsException;
import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.GrantedAuthorityImpl;
import net.sf.acegisecurity.UserDetails;
import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import net.sf.acegisecurity.providers.dao.User;
import net.sf.acegisecurity.providers.dao.UsernameNotFoundException;
import net.sf.acegisecurity.providers.encoding.PasswordEncoder;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.tenant.TenantContextHolder;
import org.alfresco.repo.tenant.TenantDisabledException;
import org.alfresco.repo.tenant.TenantUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationComponentImpl
        extends org.alfresco.repo.security.authentication.AuthenticationComponentImpl
        implements ConfigurationChangedListener {

	private final static Logger log = LoggerFactory.getLogger(AuthenticationComponentImpl.class);
    /**
     * Used by every mapping step, through getMappedUserName, and must be set before any
     * authentication or hash lookup.
     */
    protected NtlmLdapLoginResolver loginResolver;
    /**
     * Defaults to true and stays so when no Configuration is injected; otherwise
     * processConfiguration overwrites it at injection and on every change event.
     */
    protected boolean authenticateAlfrescoUsers = true;

    /**
     * Encodes the plain password with a null salt in authenticateMappedUser; the result is
     * compared case-insensitively with the stored MD4 hash, so both must use the same
     * representation.
     */
    protected PasswordEncoder passwordEncoder;
    /**
     * Consulted only while authenticateAlfrescoUsers is true.
     */
    protected AuthenticationManager authenticationManager;

	public void setLoginResolver(NtlmLdapLoginResolver loginResolver) {
		assert (loginResolver != null) : "loginResolver status must not be null";
		this.loginResolver = loginResolver;
	}

    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    private Configuration configuration;

    /**
     * Registering and then processing the current properties at once means the flag matches the
     * configuration from injection on, not only after the first change event.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        if (this.configuration != null) {
            this.configuration.addListener(this);
            processConfiguration(this.configuration.getProperties());
        }
    }

    /**
     * Turns UsernameNotFoundException into a synthetic user so that names without parent details
     * still get UserDetails: an empty password, all four boolean flags true and only
     * ROLE_AUTHENTICATED granted.
     */
    @Override
    protected UserDetails getUserDetails(String userName) {
        try {
            return super.getUserDetails(userName);
        } catch (UsernameNotFoundException unfe) {
        	// unknown users get a default user detail with the authenticated role
			GrantedAuthority[] gas = new GrantedAuthority[1];
			gas[0] = new GrantedAuthorityImpl("ROLE_AUTHENTICATED");
			return new User(userName, "", true, true, true, true, gas);
        }
    }

	/**
	 * Get the MD4 hashed password for the given user
	 *
	 * @param userName
	 *            String
	 * @return String
	 */
	public String getMD4HashedPassword(String userName) {
        if (log.isTraceEnabled()) {
            log.trace("getting MD4 hashed password for '{}'", userName);
        }
        // The mapping is applied before both lookups, so the parent is asked about the mapped
        // name, not the raw one.
        String mappedUserName = getMappedUserName(userName);
        if (authenticateAlfrescoUsers) {
            String md4 = super.getMD4HashedPassword(mappedUserName);
            // A null hash from the parent is not final; control drops through to the person-node
            // lookup.
            if (md4 != null) {
                if (log.isTraceEnabled()) {
                    log.trace("got MD4 hashed password by parent method (user={})", mappedUserName);
                }
                return md4;
            }
        }
		// May return null when no person exists for the mapped name or it has no String
		// md4HashedPassword property.
		String md4HashedPassword = getMD4HashedPasswordFromPerson(mappedUserName);
        if (log.isTraceEnabled()) {
            log.trace("got MD4 hashed password for mapped user (mappedUser={})", mappedUserName);
        }
        return md4HashedPassword;
	}

	/**
	 * Every mapping in this class passes through here.
	 */
	private String getMappedUserName(String userName) {
		String mappedUserName = loginResolver.getMappedLogin(userName);
        if (log.isTraceEnabled()) {
            log.trace("got mapped user '{}' -> '{}'", userName, mappedUserName);
        }
		return mappedUserName;
	}

	/**
	 * Reads the md4HashedPassword property in the content model namespace from the person node; a
	 * missing person, a missing property or a non-String value all yield null.
	 */
	private String getMD4HashedPasswordFromPerson(String userName) {
		NodeRef userNodeRef = getPersonService().getPersonOrNull(userName);
		if (userNodeRef == null) {
			return null;
		}

		QName qn = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "md4HashedPassword");

		Serializable serializable = getNodeService().getProperty(userNodeRef, qn);
		if (serializable instanceof String) {
			return (String) serializable;
		}

		return null;
	}

    /**
     * Authenticate the user
     *
     * @param userNameIn
     * @param password
     * @throws AuthenticationException
     */
    @Override
    protected void authenticateImpl(String userNameIn, char[] password) throws AuthenticationException {
        try
        {
            // Splits the login into the bare user name and tenant domain; the check below runs as
            // system within that tenant.
            Pair<String, String> userTenant = AuthenticationUtil.getUserTenant(userNameIn);

            final String userName = userTenant.getFirst();
            final String tenantDomain = userTenant.getSecond();

            // The second argument marks the retrying transaction read-only; the callback's result
            // is the name to make current, or null.
            String normalized = getTransactionService().getRetryingTransactionHelper().doInTransaction(
                new RetryingTransactionHelper.RetryingTransactionCallback<String>()
                {
                    public String execute() throws Throwable
                    {
                        return TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<String>()
                        {
                            public String doWork() throws Exception
                            {
                                if (authenticateAlfrescoUsers) {
                                    try {
                                        // A null identifier means the person service does not know
                                        // the name, so the raw name is given to the authentication
                                        // manager instead.
                                        String normalized = getPersonService().getUserIdentifier(userName);

                                        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(normalized == null ? userName : normalized,
                                                new String(password));
                                        AuthenticationComponentImpl.this.authenticationManager.authenticate(authentication);
                                        // Returns the identifier as looked up, which can be null
                                        // even after the manager accepted the raw name.
                                        return normalized;
                                    } catch (BadCredentialsException bce) {
                                        return authenticateMappedUser(userName, new String(password));
                                    }
                                } else {
                                    return authenticateMappedUser(userName, new String(password));
                                }
                            }
                        },
                        tenantDomain);
                    }
                }
            , true);

            // A null result sets the raw name with CHECK_AND_FIX validation; a name from the
            // person service or from the mapping is set with validation NONE.
            if (normalized == null)
            {
                setCurrentUser(userName, AuthenticationComponent.UserNameValidationMode.CHECK_AND_FIX);
            }
            else
            {
                setCurrentUser(normalized, AuthenticationComponent.UserNameValidationMode.NONE);
            }

            // Records the tenant from the login in the thread's tenant context after the current
            // user is set.
            TenantContextHolder.setTenantDomain(tenantDomain);
        }
        catch (TenantDisabledException tde)
        {
            // A disabled tenant surfaces as an Alfresco AuthenticationException that keeps the
            // original as its cause.
            throw new AuthenticationException(tde.getMessage(), tde);
        }
        catch (net.sf.acegisecurity.AuthenticationException ae)
        {
            // convert acegi exception to runtime exception, keeping its stack trace in the message
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            out.println(ae.toString());
            ae.printStackTrace(out);
            out.close();
            // Only the text carries the acegi stack trace; no cause is chained.
            throw new AuthenticationException(sw.toString());
        }
    }

    /**
     * getMD4HashedPassword maps the raw name itself, so the hash and the returned name refer to
     * the same mapped user. Example: login jdoe mapped to john.doe succeeds when the encoded
     * password equals john.doe's hash in any letter case, and john.doe is returned and made
     * current with validation NONE. A null hash never matches, so a user with no stored hash
     * always gets BadCredentialsException.
     */
    private String authenticateMappedUser(String userName, String password) {
        String mappedUserName = getMappedUserName(userName);
        String md4Hash = getMD4HashedPassword(userName);
        String encodedPwd = passwordEncoder.encodePassword(password, null);
        if (encodedPwd.equalsIgnoreCase(md4Hash)) {
            log.debug("user '{}' has been authenticated and mapped to '{}'", userName, mappedUserName);
            return mappedUserName;
        } else {
            throw new BadCredentialsException(String.format("Cannot authentiate user '%1$s' - bad user name mapping (%2$s) or password hash",
                    userName, mappedUserName));
        }
    }

	/**
	 * Called for each configuration change; re-reads the flag from the event's properties.
	 */
	@Override
	public void handleConfigurationChange(ConfigurationChangedEvent e) {
		processConfiguration(e.getProperties());
	}

	private void processConfiguration(Properties properties) {
        // Missing key gives "true"; parseBoolean ignores case, so "TRUE" gives true, while "yes"
        // or "1" give false.
        authenticateAlfrescoUsers = Boolean.parseBoolean(properties.getProperty("ntlmAuthComponent.auth.alfresco.users", "true"));
        log.info("New properties:\n\tauthenticateAlfrescoUsers\t{}", authenticateAlfrescoUsers);
    }

}
