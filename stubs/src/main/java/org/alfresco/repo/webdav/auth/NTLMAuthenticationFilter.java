// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.webdav.auth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.alfresco.jlan.server.auth.ntlm.NTLMLogonDetails;
import org.alfresco.jlan.server.auth.ntlm.NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.NTLMResponses;
import org.alfresco.jlan.server.auth.ntlm.Type1NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.Type3NTLMMessage;
import org.alfresco.repo.SessionUser;
import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.ntlm.NLTMAuthenticator;
import org.alfresco.repo.web.auth.AuthenticationListener;
import org.alfresco.repo.web.auth.WebCredentials;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.transaction.TransactionService;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * WebDAV sign-in by NTLM only. A request passes when the session holds a user; the user then is
 * the current user while the request runs.
 */
public abstract class NTLMAuthenticationFilter implements Filter {
    public static final String AUTHENTICATION_USER = "_alfAuthTicket";

    protected AuthenticationComponent authenticationComponent;
    protected AuthenticationService authenticationService;
    protected PersonService personService;
    protected TransactionService transactionService;
    protected AuthenticationListener authenticationListener = new AuthenticationListener() {
        public void userAuthenticated(WebCredentials credentials) {
        }

        public void authenticationFailed(WebCredentials credentials) {
        }
    };
    private ServletContext servletContext;

    public void setAuthenticationComponent(AuthenticationComponent authenticationComponent) {
        this.authenticationComponent = authenticationComponent;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * The flag is dropped, so an unknown user is never logged on as guest here; Alfresco's filter
     * keeps it and maps unknown users to the guest account when it is set.
     */
    public void setMapUnknownUserToGuest(boolean mapUnknownUserToGuest) {
    }

    public void init(FilterConfig config) throws ServletException {
        servletContext = config.getServletContext();
        init();
    }

    protected void init() throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            if (authenticateRequest(servletContext, request, response)) {
                AuthenticationUtil.setFullyAuthenticatedUser(getSessionUser(servletContext, request, response, false).getUserName());
                chain.doFilter(req, res);
            }
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
        }
    }

    public boolean authenticateRequest(ServletContext context, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String authHdr = req.getHeader("Authorization");
        if (authHdr == null) {
            if (getSessionUser(context, req, res, false) != null) {
                return true;
            }
        } else if (authHdr.startsWith("NTLM ")) {
            byte[] bytes = Base64.decodeBase64(authHdr.substring(5).getBytes());
            int type = NTLMMessage.isNTLMType(bytes);
            if (type == 1) {
                processType1(new Type1NTLMMessage(bytes), req, res);
                return false;
            } else if (type == 3) {
                return processType3(new Type3NTLMMessage(bytes), context, req, res);
            }
        }
        restartLoginChallenge(context, req, res);
        return false;
    }

    protected abstract void processType1(Type1NTLMMessage type1Msg, HttpServletRequest req, HttpServletResponse res) throws IOException;

    protected abstract boolean processType3(Type3NTLMMessage type3Msg, ServletContext context, HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException;

    protected void restartLoginChallenge(ServletContext context, HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(AUTHENTICATION_USER);
        }
        res.setHeader("WWW-Authenticate", "NTLM");
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        writeLoginPageLink(context, req, res);
        res.flushBuffer();
    }

    protected SessionUser getSessionUser(ServletContext context, HttpServletRequest req, HttpServletResponse res, boolean externalAuth) {
        HttpSession session = req.getSession(false);
        return session == null ? null : (SessionUser) session.getAttribute(AUTHENTICATION_USER);
    }

    protected SessionUser createUserEnvironment(HttpSession session, String userName, String ticket, boolean externalAuth) {
        SessionUser user = new WebDAVUser(userName, ticket);
        session.setAttribute(AUTHENTICATION_USER, user);
        return user;
    }

    protected SessionUser createUserEnvironment(HttpSession session, String userName) {
        authenticationComponent.setCurrentUser(userName);
        return createUserEnvironment(session, authenticationService.getCurrentUserName(), authenticationService.getCurrentTicket(), true);
    }

    protected void onValidate(ServletContext context, HttpServletRequest req, HttpServletResponse res, WebCredentials credentials) {
        authenticationListener.userAuthenticated(credentials);
    }

    protected void onValidateFailed(ServletContext context, HttpServletRequest req, HttpServletResponse res, HttpSession session, WebCredentials credentials)
            throws IOException {
        authenticationListener.authenticationFailed(credentials);
        restartLoginChallenge(context, req, res);
    }

    protected boolean onLoginComplete(ServletContext context, HttpServletRequest req, HttpServletResponse res, boolean userInit) {
        return true;
    }

    protected boolean hasLoginPage() {
        return false;
    }

    protected String getLoginPage() {
        return null;
    }

    protected void redirectToLoginPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    protected boolean allowsTicketLogons() {
        return false;
    }

    /**
     * Always false without reading the request; Alfresco's filter looks for a ticket parameter
     * and, when it is valid, logs the user on with it.
     */
    protected boolean checkForTicketParameter(ServletContext context, HttpServletRequest req, HttpServletResponse res) {
        return false;
    }

    protected void writeLoginPageLink(ServletContext context, HttpServletRequest req, HttpServletResponse res) {
    }

    protected String mapClientAddressToDomain(String clientIP) {
        return null;
    }

    protected String getServerName() {
        return "ALFRESCO";
    }

    /** The MD4 hash, in hex, of the user's password, or null. */
    protected String getMD4Hash(final String userName) {
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
            public String doWork() {
                return ((NLTMAuthenticator) authenticationComponent).getMD4HashedPassword(userName);
            }
        });
    }

    protected boolean validateLocalHashedPassword(Type3NTLMMessage type3Msg, NTLMLogonDetails ntlmDetails, boolean authenticated, String md4hash) {
        try {
            return NTLMResponses.isValid(type3Msg, ntlmDetails.getChallengeKey(), Hex.decodeHex(md4hash.toCharArray()));
        } catch (Exception e) {
            return false;
        }
    }
}
