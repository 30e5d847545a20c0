/*
 * Authenticates HTTP requests by extending the stock NTLM filter. It can also offer BASIC
 * authentication, leave out challenges for user agents that match a pattern, and remember NTLM
 * logon details so a client that resends its credentials can be checked again. authenticateRequest
 * reads the Authorization header and sends the request to processBasicAuth, processType1 or
 * processType3, or answers with a 401 challenge. Logon details sit in the HTTP session inside an
 * expiring wrapper, behind one shared lock. When the details store is on, they are also kept in an
 * NtlmLogonDetailsCache. Settings come from Configuration properties, applied when the
 * configuration is set and again on each change event.
 */
package cz.solvozo.alfresco.auth.repo.webdav;

import cz.solvozo.alfresco.utils.auth.NtlmLdapLoginResolver;
import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.acegisecurity.BadCredentialsException;

import org.alfresco.jlan.server.auth.ntlm.NTLMLogonDetails;
import org.alfresco.jlan.server.auth.ntlm.NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.TargetInfo;
import org.alfresco.jlan.server.auth.ntlm.Type1NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.Type2NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.Type3NTLMMessage;
import org.alfresco.jlan.util.DataPacker;
import org.alfresco.repo.SessionUser;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.NTLMMode;
import org.alfresco.repo.security.authentication.ntlm.NLTMAuthenticator;
import org.alfresco.repo.security.authentication.ntlm.NTLMPassthruToken;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.web.auth.BasicAuthCredentials;
import org.alfresco.repo.web.auth.GuestCredentials;
import org.alfresco.repo.web.auth.NTLMCredentials;
import org.alfresco.repo.web.auth.TicketCredentials;
import org.alfresco.repo.web.auth.UnknownCredentials;
import org.alfresco.repo.web.auth.WebCredentials;
import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTLMAuthenticationFilter extends org.alfresco.repo.webdav.auth.NTLMAuthenticationFilter implements ConfigurationChangedListener {
    private static final Logger log = LoggerFactory.getLogger(NTLMAuthenticationFilter.class);

    /**
     * Basic Authentication
     */
    protected static final String AUTH_BASIC = "BASIC";

    /**
     * NTLM detail per session
     */
    protected static final String NTLM_AUTH_LOGON_DETAILS = "_alfNTLMLogonDetails";
    
    /**
     * Set from configuration. While false, authenticateRequest hands every request except a
     * Negotiate one to the superclass.
     */
    protected boolean allowBasicAuthentication = false;

    /**
     * Matched against the whole User-Agent string. A matching agent gets no NTLM (or BASIC)
     * challenge header on an unauthenticated request, and null means nothing is excluded.
     */
    protected Pattern excludeNtlmAuthUserAgentPattern = null;
    protected Pattern excludeBasicAuthUserAgentPattern = null;

    /**
     * When true, processType1 adds each new challenge's details to ntlmLogonDetailsCache, and
     * processType3 asks that cache when the session holds no details.
     */
    protected boolean allowNtlmDetailsStore = false;
    /**
     * Handed to the cache when init builds it and again on each configuration change, and clamped
     * to at least 1.
     */
    protected int ntlmDetailsStoreExpirationTaskPeriod;
    /**
     * Lifetime of a cache entry, clamped to at least 1 and pushed to an existing cache with
     * setHashWrapperDuration.
     */
    protected int ntlmDetailsStoreItemDuration;
    /**
     * Lifetime given to each session wrapper in setNtlmLogonDetails. Changing it affects only
     * wrappers created afterwards.
     */
    protected int ntlmDetailsSessionContextDuration;
    private Configuration configuration;

    /**
     * Maps the NTLM user name to the login used to build the user environment in processType3. It
     * is used there without a null check, so it must be set before the first NTLM logon that has
     * no session user.
     */
    protected NtlmLdapLoginResolver loginResolver;
    /**
     * One lock for the whole filter, so session attribute reads and writes are serialized across
     * all sessions, not only within one.
     */
    private Object ntlmLogonDetailsSyncObj = new Object();
    /**
     * Null until init runs. processConfiguration and destroy check for null, and the configured
     * values are picked up when init builds it.
     */
    private NtlmLogonDetailsCache ntlmLogonDetailsCache;

    @Override
    protected void init() throws ServletException {
        super.init();
        // The anonymous subclass lets the cache verify a stored client by calling back into
        // authenticate below with the type3 message, the MD4 hash and the stored details.
        this.ntlmLogonDetailsCache = new NtlmLogonDetailsCache(ntlmDetailsStoreExpirationTaskPeriod, ntlmDetailsStoreItemDuration) {
            @Override
            public WebCredentials getWebCredentials(Type3NTLMMessage type3Msg, String md4hash,
                    NTLMLogonDetails ntlmDetails) {
                return NTLMAuthenticationFilter.this.authenticate(type3Msg, md4hash, ntlmDetails);
            };
        };
        nltmAuthenticator = (NLTMAuthenticator) authenticationComponent;
        m_allowGuest = authenticationComponent.guestUserAuthenticationAllowed();
        if (nltmAuthenticator.getNTLMMode() == NTLMMode.MD4_PROVIDER && !m_disableNTLMv2) {
            m_ntlmFlags = NTLM_FLAGS_NTLM2;
        } else {
            m_ntlmFlags = NTLM_FLAGS_NTLM1;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.ntlmLogonDetailsCache != null) {
            this.ntlmLogonDetailsCache.dispose();
        }
    }

    @Override
    public void setMapUnknownUserToGuest(boolean mapUnknownUserToGuest) {
        super.setMapUnknownUserToGuest(mapUnknownUserToGuest);
        m_mapUnknownUserToGuest = mapUnknownUserToGuest;
    }

    public void setLoginResolver(NtlmLdapLoginResolver loginResolver) {
        // Only checked when the JVM runs with assertions on, so a null value is otherwise
        // accepted.
        assert loginResolver != null : "loginResolver status must not be null";
        this.loginResolver = loginResolver;
    }

    @Override
    public boolean authenticateRequest(ServletContext context, final HttpServletRequest sreq, HttpServletResponse sres)
            throws IOException, ServletException {
        // Check if the request has an authorization header

        String authHdr = sreq.getHeader("Authorization");

        AuthMethod authMethod = AuthMethod.NONE;
        String userAgent = sreq.getHeader("user-agent");

        if (authHdr != null) {
            // Check the authorization header type

            if (authHdr.startsWith("NTLM")) {
                authMethod = AuthMethod.NTLM;
            } else if (authHdr.length() > 5 && authHdr.substring(0, 5).equalsIgnoreCase(AUTH_BASIC)) {
                authMethod = AuthMethod.BASIC;
            } else if (authHdr.startsWith("Negotiate")) {

                // Restart the authentication

                log.debug("Received 'Negotiate' from client, may be SPNEGO/Kerberos logon");

                // Send back a request for NTLM authentication

                restartLoginChallenge(context, sreq, sres);
                return false;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("authenticateRequest (method={}, uri={}, authMethod={}, userAgent={})", sreq.getMethod(),
                    sreq.getRequestURI(), authMethod, userAgent);
        }

        // Without BASIC support the standard NTLM filter handles the request
        if (!allowBasicAuthentication) {
            return super.authenticateRequest(context, sreq, sres);
        }

        // Check if the user is already authenticated

        SessionUser user = getSessionUser(context, sreq, sres, true);
        // A session user skips authentication only when no Authorization header came. Any header,
        // even a stale one, is processed again below.
        if (user != null && authMethod == AuthMethod.NONE) {

            // Authentication not required, chain to the next filter
            onValidate(context, sreq, sres, new TicketCredentials(user.getTicket()));
            if (log.isDebugEnabled()) {
                log.debug("Authentication not required (user={}), chaining ...", user.getUserName());
            }
            return true;
        }

        // Lets the login page itself through unauthenticated, or the client could never reach it.
        if (hasLoginPage() && sreq.getRequestURI().endsWith(getLoginPage())) {
            log.debug("Login page requested, chaining ...");
            return true;
        }

        // Opera clients are never sent NTLM or BASIC challenges here. They get the login page if
        // one is set, otherwise a restarted challenge.
        if (userAgent != null && userAgent.indexOf("Opera ") != -1) {
            log.debug("Opera detected, redirecting to login page");
            if (hasLoginPage())
                redirectToLoginPage(sreq, sres);
            else
                restartLoginChallenge(context, sreq, sres);
            return false;
        }

        // With no header the client may first try a ticket. Otherwise it gets a 401 listing NTLM
        // and then BASIC: setHeader followed by addHeader keeps that order. If the user agent
        // matches both exclusion patterns, the 401 carries no WWW-Authenticate header at all.
        if (authHdr == null) {

            // Check if the client has already been logged on via a cookie,
            // or failing that check for a ticket parameter

            if (allowsTicketLogons() && checkForTicketParameter(context, sreq, sres)) {
                return true;
            }

            // DEBUG
            if (log.isDebugEnabled()) {
                log.debug("New NTLM auth request from {} ({}:{}) SID:{}", sreq.getRemoteHost(), sreq.getRemoteAddr(),
                        sreq.getRemotePort(), sreq.getSession().getId());
            }

            if (!match(excludeNtlmAuthUserAgentPattern, userAgent)) {
                // Send back a request for NTLM authentication

                sres.setHeader("WWW-Authenticate", "NTLM");

                log.trace("authenticateRequest - offerring NTLM authentication");
            }

            if (!match(excludeBasicAuthUserAgentPattern, userAgent)) {
                // Produces "BASIC realm=\"Alfresco DAV Server\"", the same text processBasicAuth
                // sends when no user environment can be built.
                String basicAuthHeaderValue = String.format("%1$s realm=\"Alfresco DAV Server\"", AUTH_BASIC);
                sres.addHeader("WWW-Authenticate", basicAuthHeaderValue);

                log.trace("authenticateRequest - offerring BASIC authentication");
            }

            sres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            // Send the login page link
            writeLoginPageLink(context, sreq, sres);
            sres.flushBuffer();
            return false;
        } else if (authMethod == AuthMethod.BASIC) {
            // A failed BASIC attempt restarts the challenge, so the client is prompted again.
            boolean result = processBasicAuth(sreq, sres);
            if (!result) {
                // Restart the authentication
                restartLoginChallenge(context, sreq, sres);
            }
            return result;
        } else {
            // Decode the received NTLM blob and validate

            final byte[] ntlmByts = Base64.decodeBase64(authHdr.substring(5).getBytes());
            int ntlmTyp = NTLMMessage.isNTLMType(ntlmByts);

            // A type 1 message always ends in false from this method, because processType1 only
            // answers with a type 2 challenge.
            if (ntlmTyp == 1) {
                Type1NTLMMessage type1Msg = new Type1NTLMMessage(ntlmByts);
                processType1(type1Msg, sreq, sres);
            } else if (ntlmTyp == 3) {
                Type3NTLMMessage type3Msg = new Type3NTLMMessage(ntlmByts);
                return processType3(type3Msg, context, sreq, sres);
            } else {
                log.debug("NTLM blob not handled, redirecting to login page.");
                if (hasLoginPage())
                    redirectToLoginPage(sreq, sres);
                else
                    restartLoginChallenge(context, sreq, sres);
            }
        }
        return false;
    }

    /**
     * Process BASIC authentication
     * 
     * @param httpReq HttpServletRequest
     * @param httpResp HttpServletResponse
     * @return boolean
     * @exception ServletException
     * @exception IOException
     */
    protected boolean processBasicAuth(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        log.debug("Basic authentication details present in the header.");
        String authHdr = httpReq.getHeader("Authorization");
        byte[] encodedString = Base64.decodeBase64(authHdr.substring(5).getBytes());

        // try each charset decoder, keeping unique decodings and return the first successful
        Set<String> attemptedAuths = new HashSet<String>(DECODERS.length * 2);

        // The order is UTF-8, then the platform default, then ISO-8859-1. ISO-8859-1 maps every
        // byte, so the last decoder cannot fail on malformed input.
        for (CharsetDecoder decoder : DECODERS) {
            try {
                // the decoders are shared by all requests and keep state while decoding
                String basicAuth;
                // CharsetDecoder is not thread-safe and these instances are static, so each decode
                // holds the decoder's monitor.
                synchronized (decoder) {
                    basicAuth = decoder.decode(ByteBuffer.wrap(encodedString)).toString();
                }

                // skip over already used auth strings
                if (!attemptedAuths.add(basicAuth)) {
                    continue;
                }

                // Split the username and password

                String username = null;
                String password = null;
                // Splits at the first colon, so a password may contain colons. For example
                // "bob:a:b" gives user "bob" and password "a:b", while "bob" alone gives an empty
                // password.
                int pos = basicAuth.indexOf(":");
                if (pos != -1) {
                    username = basicAuth.substring(0, pos);
                    password = basicAuth.substring(pos + 1);
                } else {
                    username = basicAuth;
                    password = "";
                }
                
                // Throws on bad credentials. The catch below logs it and the loop tries the next
                // distinct decoding.
                authenticationService.authenticate(username, password.toCharArray());
                authenticationListener.userAuthenticated(new BasicAuthCredentials(username, password));
            
                // Builds the session user from the name and ticket that the authentication service
                // now holds as current.
                SessionUser user = createUserEnvironment( httpReq.getSession(), authenticationService.getCurrentUserName(), authenticationService.getCurrentTicket(), false);
                // No user environment could be built, so the client gets a fresh BASIC prompt and
                // the response is flushed here.
                if (user == null) {
                    log.debug("No user/ticket, force the client to prompt for logon details.");
                    // Force a new authentication prompt

                    httpResp.setHeader("WWW-Authenticate", String.format("%1$s realm=\"Alfresco DAV Server\"", AUTH_BASIC));
                    httpResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpResp.flushBuffer();
                    
                    return false;
                } else {
                    log.debug("User has been successfully authenticated by BASIC auth mechanism (user={})", user);
                    return true;
                }
            } catch (CharacterCodingException e) {
                if (log.isDebugEnabled())
                    log.debug(String.format("Didn't decode using %1$s", decoder.getClass().getName()), e);
            } catch (org.alfresco.repo.security.authentication.AuthenticationException ex) {
                log.debug("Authentication error ", ex);
            } catch (NoSuchPersonException e) {
                log.debug("There is no such person error ", e);
            }
        }
        
        // Reached only when every decoding either failed to decode or failed to authenticate.
        return false;
    }
    
    /**
     * A null pattern or a null User-Agent counts as no match, so nothing is excluded. matches()
     * needs the whole string to match, so ".*Foo.*" is needed to catch "Foo" inside a longer agent
     * string.
     */
    private static boolean match(Pattern pattern, String str) {
        if (pattern == null || str == null) {
            return false;
        } else {
            return pattern.matcher(str).matches();
        }
    }
    
    /**
     * @param configuration the configuration to set
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        if (this.configuration != null) {
            this.configuration.addListener(this);
            processConfiguration(this.configuration.getProperties());
        }
    }

    /* (non-Javadoc)
     * @see cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener#handleConfigurationChange(cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent)
     */
    @Override
    public void handleConfigurationChange(ConfigurationChangedEvent e) {
        // Every change event reapplies the whole property set.
        processConfiguration(e.getProperties());
    }


    /**
     * Rebuilds every setting from the given properties, so a key that is missing goes back to its
     * default. For example, an absent "ntlmAuthFilter.allow.Basic" turns BASIC off. A non-numeric
     * duration makes Integer.parseInt throw, which stops the update part way: fields assigned
     * before it keep their new values and those after it keep their old ones.
     */
    private void processConfiguration(Properties properties) {
        this.allowBasicAuthentication = Boolean.parseBoolean(properties.getProperty("ntlmAuthFilter.allow.Basic", "false"));

        String basicPattern = properties.getProperty("ntlmAuthFilter.exclude.Basic.user-agent", null);
        // Cleared before compiling, so a removed or invalid pattern turns the exclusion off rather
        // than keeping the previous pattern.
        this.excludeBasicAuthUserAgentPattern = null;
        if (!StringUtils.isEmpty(basicPattern)) {
            try {
                this.excludeBasicAuthUserAgentPattern = Pattern.compile(basicPattern);
            } catch (Exception e) {
                // An invalid regular expression is only logged, so a bad pattern cannot stop the
                // rest of the settings from applying.
                log.warn(String.format("cannot create exlude user agent pattern for BASIC authentication (pattern=%1$s)", basicPattern), e);
                this.excludeBasicAuthUserAgentPattern = null;
            }
        }

        String ntlmPattern = properties.getProperty("ntlmAuthFilter.exclude.Ntlm.user-agent", null);
        this.excludeNtlmAuthUserAgentPattern = null;
        if (!StringUtils.isEmpty(ntlmPattern)) {
            try {
                this.excludeNtlmAuthUserAgentPattern = Pattern.compile(ntlmPattern);
            } catch (Exception e) {
                log.warn(String.format("cannot create exlude user agent pattern for NTLM authentication (pattern=%1$s)", ntlmPattern), e);
                this.excludeNtlmAuthUserAgentPattern = null;
            }
        }

        this.allowNtlmDetailsStore = Boolean.parseBoolean(properties.getProperty("ntlmAuthFilter.allow.NtlmDetailsStore", "false"));
        this.ntlmDetailsStoreExpirationTaskPeriod = Integer.parseInt(properties.getProperty("ntlmAuthFilter.NtlmDetailsStore.expiration-task-period", "60"));
        // Values below 1 are raised to 1, so 0 or -5 both become 1.
        if (this.ntlmDetailsStoreExpirationTaskPeriod < 1)
            this.ntlmDetailsStoreExpirationTaskPeriod = 1;
        this.ntlmDetailsStoreItemDuration = Integer.parseInt(properties.getProperty("ntlmAuthFilter.NtlmDetailsStore.item-duration", "120"));
        if (this.ntlmDetailsStoreItemDuration < 1)
            this.ntlmDetailsStoreItemDuration = 1;
        
        // The cache exists only after init. Before that, the values wait in the fields until init
        // builds it.
        if (this.ntlmLogonDetailsCache != null) {
            this.ntlmLogonDetailsCache.setHashWrapperDuration(this.ntlmDetailsStoreItemDuration);
            this.ntlmLogonDetailsCache.setTaskExpirationPeriod(this.ntlmDetailsStoreExpirationTaskPeriod);
        }

        this.ntlmDetailsSessionContextDuration = Integer.parseInt(properties.getProperty("ntlmAuthFilter.NtlmDetails.session-context-duration", "120"));
        if (this.ntlmDetailsSessionContextDuration < 1)
            this.ntlmDetailsSessionContextDuration = 1;
        
        log.info("New properties:"
                + "\n\tallowBasicAuthentication\t\t\t\t{}"
                + "\n\texcludeBasicAuthUserAgentPattern\t\t{}"
                + "\n\texcludeNtlmAuthUserAgentPattern\t\t{}"
                + "\n\tallowNtlmDetailsStore\t\t\t\t\t{}"
                + "\n\tntlmDetailsStoreExpirationTaskPeriod\t{}"
                + "\n\tntlmDetailsStoreItemDuration\t\t\t{}"
                + "\n\tntlmDetailsSessionContextDuration\t\t{}",
                this.allowBasicAuthentication,
                this.excludeBasicAuthUserAgentPattern,
                this.excludeNtlmAuthUserAgentPattern,
                this.allowNtlmDetailsStore,
                this.ntlmDetailsStoreExpirationTaskPeriod,
                this.ntlmDetailsStoreItemDuration,
                this.ntlmDetailsSessionContextDuration);
    }

    /**
     * Scheme read from the Authorization header prefix. NONE covers both a missing header and one
     * that is not recognised.
     */
    private enum AuthMethod {
        NONE, BASIC, NTLM
    }
    
    /*
       Overridden private methods from Authorization filter
       - authenticate, getNtlmLogonDetails, removeNtlmLogonDetails, setNtlmLogonDetails (from Authorization filter, priorities: logging, session details)
       - processType1, processType3 (from Authorization filter, feature: client's cached credetials)
     */
    private NLTMAuthenticator nltmAuthenticator; 
    private boolean m_allowGuest = false;
    private boolean m_mapUnknownUserToGuest = false;
    /**
     * Supplies the 8 random bytes of a locally generated challenge in MD4 mode.
     */
    private Random 	m_random = new SecureRandom();
    /**
     * Mask ANDed with the client's type 1 flags in processType1, so only flags both sides allow
     * are offered.
     */
    private int m_ntlmFlags;
    private boolean m_disableNTLMv2 = false;
    /**
     * One of these two masks is copied into m_ntlmFlags by init.
     */
    private static final int NTLM_FLAGS_NTLM2 = -1610087807; // NTLMv2 response

    private static final int NTLM_FLAGS_NTLM1 = -2147483005; // Old NTLM response

    /**
     * The platform default may equal one of the other two names. The static block below keeps the
     * first decoder for each name.
     */
    private static final String[] ENCODINGS = {"UTF-8", System.getProperty("file.encoding"), "ISO-8859-1"};
    private static final CharsetDecoder[] DECODERS;

    static {
        // A LinkedHashMap keeps the ENCODINGS order while removing duplicate names, which fixes
        // the order in which processBasicAuth tries them.
        Map<String, CharsetDecoder> decoders = new LinkedHashMap<String, CharsetDecoder>(ENCODINGS.length * 2);
        for (String encoding : ENCODINGS) {
            if (!decoders.containsKey(encoding)) {
                // REPORT makes a decoder raise CharacterCodingException on malformed bytes, and
                // that is what lets processBasicAuth fall back to the next charset.
                decoders.put(encoding, Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT));
            }
        }

        DECODERS = new CharsetDecoder[decoders.size()];
        decoders.values().toArray(DECODERS);
    }

    /**
     * Called back by the cache for a stored client. In passthru mode it loads the type 3 user and
     * hash into the stored token, authenticates it, and returns NTLMCredentials or null on
     * failure. The token is always cleared afterwards, so it cannot be used a second time. In MD4
     * mode it checks the response against the local hash and the stored challenge instead.
     */
    private WebCredentials authenticate(Type3NTLMMessage type3Msg, String md4hash, NTLMLogonDetails ntlmDetails) {
        // Passthru authentication validates via the authentication token, MD4 mode checks the local hashed password

        if (nltmAuthenticator.getNTLMMode() != NTLMMode.MD4_PROVIDER) {

            // Get the authentication token

            NTLMPassthruToken authToken = (NTLMPassthruToken) ntlmDetails.getAuthenticationToken();

            // Validate the NTLM password
            authToken.setUserAndPassword(type3Msg.getUserName(), type3Msg.getNTLMHash(), 1);
            try {
                // Run the password through the authenticator

                nltmAuthenticator.authenticate(authToken);
                return new NTLMCredentials(type3Msg.getUserName(), type3Msg.getNTLMHash());
            } catch (BadCredentialsException ex) {
                return null;
            } catch (org.alfresco.repo.security.authentication.AuthenticationException ex) {
                return null;
            } finally {
                // Clear the authentication token
                ntlmDetails.setAuthenticationToken(null);
            }
        } else {
            // Check the local hashed password
            boolean authenticated = false;

            // Validate the hashed password
            authenticated = validateLocalHashedPassword(type3Msg, ntlmDetails, authenticated, md4hash);

            if (authenticated) {
                // Credentials are built from the stored details rather than from the type 3
                // message.
                return new NTLMCredentials(ntlmDetails.getUserName(), ntlmDetails.getNTLMHashedPassword());
            }
            return null;
        }
    }

    /**
     * @return the NTLM logon details
     */
    private NTLMLogonDetails getNtlmLogonDetails(HttpSession session, boolean checkIfExpired)
    {
        synchronized (ntlmLogonDetailsSyncObj) {
            NtlmLogonDetailsWrapper wrapper = (NtlmLogonDetailsWrapper) session.getAttribute(NTLM_AUTH_LOGON_DETAILS);
            if (log.isTraceEnabled())
                log.trace("Got NTLM logon details wrapper from session context (wrapper={})", wrapper);
            if (wrapper == null || (checkIfExpired && wrapper.isExpired()))
                return null;
            wrapper.prolongate();
            return wrapper.getLogonDetails();
        }
    }

    /**
     * Delete the NTLM logon details held in the session.
     * 
     * @param session HttpSession
     */
    private void removeNtlmLogonDetails(HttpSession session)
    {
        synchronized (ntlmLogonDetailsSyncObj) {
            NtlmLogonDetailsWrapper wrapper = (NtlmLogonDetailsWrapper) session.getAttribute(NTLM_AUTH_LOGON_DETAILS);
            if (wrapper != null) {
                session.removeAttribute(NTLM_AUTH_LOGON_DETAILS);
                if (log.isTraceEnabled())
                    log.trace("NTLM logon details wrapper has been removed from session context (wrapper={})", wrapper);
            }
        }
    }

    /**
     * Sets the NTLM logon details.
     * 
     * @param session HttpSession
     * @param logonDetails NTLMLogonDetails
     */
    private void setNtlmLogonDetails(HttpSession session, NTLMLogonDetails logonDetails)
    {
        synchronized (ntlmLogonDetailsSyncObj) {
            NtlmLogonDetailsWrapper wrapper = new NtlmLogonDetailsWrapper(logonDetails, this.ntlmDetailsSessionContextDuration);
            session.setAttribute(NTLM_AUTH_LOGON_DETAILS, wrapper);
            if (log.isTraceEnabled())
                log.trace("NTLM logon details wrapper has been added into session context (wrapper={})", wrapper);
        }
    }

    /**
     * Process a type 1 NTLM message
     * 
     * @param type1Msg Type1NTLMMessage
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @throws IOException
     */
    protected void processType1(Type1NTLMMessage type1Msg, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        // DEBUG

        if (log.isDebugEnabled()) {
            log.debug("Received type1 ({})", type1Msg);
        }

        // Get the existing NTLM details
        HttpSession session = req.getSession();
        NTLMLogonDetails ntlmDetails = getNtlmLogonDetails(session, true);

        // -- modification begin (client cached credentials) --
        if (ntlmDetails != null && ntlmDetails.hasType2Message() &&
                ntlmDetails.hasNTLMHashedPassword() &&
                ntlmDetails.hasAuthenticationToken()) {

            // Sending the earlier challenge again lets the client return the same response, which
            // processType3 can compare with the stored hash.
            Type2NTLMMessage cachedType2 = ntlmDetails.getType2Message();
            byte[] type2Bytes = cachedType2.getBytes();
            String ntlmBlob = "NTLM " + new String(Base64.encodeBase64(type2Bytes));

            if (log.isDebugEnabled())
                log.debug("Sending cached NTLM type2 to client ({})", cachedType2);

            // Send back the authentication blob to the client

            res.setHeader("WWW-Authenticate", ntlmBlob);
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.flushBuffer();
        } else {
            // The old details are removed before a new challenge, so a later type 3 cannot be
            // checked against a stale challenge.
            removeNtlmLogonDetails(session);

            // Build the type 2 message

            // Pass the type1 message details to the authentication context to get
            // a challenge from the PDC to use for the hashed password in the type3 message

            byte[] challenge = null;
            NTLMPassthruToken authToken = null;

            if (nltmAuthenticator.getNTLMMode() == NTLMMode.MD4_PROVIDER) {
                // Create a random challenge for the client

                if (ntlmDetails != null)
                    challenge = ntlmDetails.getChallengeKey();
                if (challenge == null)
                {
                    challenge = new byte[8];
                    DataPacker.putIntelLong(m_random.nextLong(), challenge, 0);
                }
            } else {
                // Get the local domain/workgroup name, if any

                String domain = type1Msg.getDomain();
                if (domain == null || domain.length() == 0) {
                    domain = mapClientAddressToDomain(req.getRemoteAddr());
                }

                // DEBUG

                if (log.isDebugEnabled()) {
                    log.debug("Client domain ({})", domain);
                }

                authToken = new NTLMPassthruToken(domain);
                nltmAuthenticator.authenticate(authToken);

                // Get the challenge data

                if (authToken.getChallenge() != null)
                    challenge = authToken.getChallenge().getBytes();
            }

            // Build the type 2 response

            int ntlmFlags = type1Msg.getFlags() & m_ntlmFlags;

            // Create a target information block

            List<TargetInfo> tList = new ArrayList<TargetInfo>();

            String srvName = getServerName();
            tList.add(new TargetInfo(1, srvName));

            // Create the type 2 NTLM message

            Type2NTLMMessage type2Msg = new Type2NTLMMessage();
            type2Msg.buildType2(ntlmFlags, srvName, challenge, null, tList);

            // Create the new NTLM details, add to the session

            ntlmDetails = new NTLMLogonDetails();
            ntlmDetails.setType2Message(type2Msg);
            ntlmDetails.setAuthenticationToken(authToken);

            setNtlmLogonDetails(session, ntlmDetails);

            // -- modification begin (client cached credentials) --
            if (allowNtlmDetailsStore)
                this.ntlmLogonDetailsCache.addNtlmDetails(ntlmDetails);
            // -- modification end (client cached credentials) --

            // DEBUG

            if (log.isDebugEnabled()) {
                log.debug("Sending NTLM type2 to client ({})", type2Msg);
            }

            // Send back the authentication blob to the client

            byte[] type2Bytes = type2Msg.getBytes();
            String ntlmBlob = "NTLM " + new String(Base64.encodeBase64(type2Bytes));

            res.setHeader("WWW-Authenticate", ntlmBlob);
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.flushBuffer();
        }
    }

    /**
     * Process a type 3 NTLM message
     * 
     * @param type3Msg Type3NTLMMessage
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return boolean
     * @exception IOException
     * @exception ServletException
     */
    protected boolean processType3(Type3NTLMMessage type3Msg, ServletContext context, HttpServletRequest req,
            HttpServletResponse res)
            throws IOException, ServletException
    {

        // DEBUG

        if (log.isDebugEnabled())
            log.debug("Received type3 ({})", type3Msg);

        // -- modification begin (client cached credentials) --
        SessionUser user = getSessionUser(context, req, res, true);
        HttpSession session = req.getSession();
        // No expiry check here, so details created for a challenge can still be used after their
        // wrapper lapses.
        NTLMLogonDetails ntlmDetails = getNtlmLogonDetails(session, false);
        // -- modification end (client cached credentials) --

        // Get the NTLM logon details

        String userName = type3Msg.getUserName();
        String workstation = type3Msg.getWorkstation();
        String domain = type3Msg.getDomain();
        // An empty or null user name cannot be resolved, so the handshake starts over.
        if (StringUtils.isEmpty(userName))
        {
            if (log.isDebugEnabled()) {
                log.debug("processing type 3 message - userName is empty");
            }
            restartLoginChallenge(context, req, res);  // setting WWW-Authenticate header by restartLoginChallenge
            return false;
        }
        // The name is copied into a final variable so the anonymous callbacks below can capture
        // it.
        final String userNameFinal = userName;

        // Resolve the normalized user identifier as the system user

        String normalized = transactionService.getRetryingTransactionHelper().doInTransaction(
                new RetryingTransactionHelper.RetryingTransactionCallback<String>()
                {

                    public String execute() throws Throwable
                    {
                        return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<String>()
                        {

                            public String doWork() throws Exception
                            {
                                return personService.getUserIdentifier(userNameFinal);
                            }
                        }, AuthenticationUtil.getSystemUserName());
                    }
                }, true);
        if (normalized != null)
            userName = normalized;

        // Allow the user to be authenticated

        boolean authenticated = false;

        // -- modification begin (client cached credentials) --
        if (user != null && ntlmDetails != null && ntlmDetails.hasNTLMHashedPassword())
        {
            byte[] ntlmPwd = type3Msg.getNTLMHash();
            byte[] cachedPwd = ntlmDetails.getNTLMHashedPassword();
            if (ntlmPwd != null) {
                authenticated = Arrays.equals(cachedPwd, ntlmPwd);
            }
            if (log.isDebugEnabled())
                log.debug("Using cached NTLM hash (authenticated={})", authenticated);
            if (!authenticated) {
                restartLoginChallenge(context, req, res);  // setting WWW-Authenticate header by restartLoginChallenge
                return false;
            }
            onValidate(context, req, res, new NTLMCredentials(userName, ntlmPwd));
            return true;
        }
        WebCredentials credentials;
        if (nltmAuthenticator.getNTLMMode() == NTLMMode.MD4_PROVIDER)
        {
            // Check if the user is the guest user, if guest access is allowed
            if (m_allowGuest && userName.equalsIgnoreCase(authenticationComponent.getGuestUserName()))
            {
                credentials = new GuestCredentials();
                authenticated = true;

                // DEBUG

                if (log.isDebugEnabled())
                    log.debug("Guest logon");
            } else {

                // Find the users MD4 hashed password

                String md4hash = getMD4Hash(userName);

                // DEBUG
                if (log.isTraceEnabled())
                    log.trace("got MD4 hash password (user={})", userName);

                if (md4hash != null) {
                    // Check if there are NTLM details in the session

                    if (ntlmDetails == null) {
                        credentials = null;
                        if (this.allowNtlmDetailsStore)
                            // check if connection from this client (pair: clientIP and username from NTLM Type3 packet)
                            // was already authenticated
                            credentials = this.ntlmLogonDetailsCache.getWebCredentials(type3Msg, md4hash);
                        if (credentials == null) {
                            if (log.isDebugEnabled()) {
                                log.debug("processing type 3 message - ntlmDetails is not defined");
                            }
                            restartLoginChallenge(context, req, res);  // setting WWW-Authenticate header by restartLoginChallenge
                            return false;
                        }
                        authenticated = true;
                    } else {
                        // Validate the hashed password
                        authenticated = validateLocalHashedPassword(type3Msg, ntlmDetails, authenticated, md4hash);

                        // Keep the stored details alive after a successful validation
                        if (authenticated && this.allowNtlmDetailsStore)
                            this.ntlmLogonDetailsCache.prolongate(ntlmDetails);
                        // -- modification end (client cached credentials) --

                        credentials = new NTLMCredentials(ntlmDetails.getUserName(), ntlmDetails.getNTLMHashedPassword());
                    }
                } else if (m_mapUnknownUserToGuest) {
                    userName = authenticationComponent.getGuestUserName();
                    authenticated = true;
                    credentials = new GuestCredentials();
                    // DEBUG

                    if (log.isDebugEnabled()) {
                        log.debug("User {} logged on as guest, no Alfresco account", userName);
                    }
                } else {

                    // DEBUG

                    if (log.isDebugEnabled()) {
                        log.debug("User {} does not have Alfresco account", userName);
                    }
                    // Leaves authenticated false, so the handshake is restarted at the end.
                    credentials = new UnknownCredentials();
                    authenticated = false;
                }
            }
        } else {
            // Check for NTLMv2 session security (extended security)

            if (type3Msg.hasFlag(536870912) && type3Msg.hasFlag(NTLMMessage.FLAG_NTLM2_KEY) ||
                    type3Msg.getNTLMHash() != null && type3Msg.getNTLMHash().length > 24) {
                // NTLMv2 is not valid when using local SAM database domain logons
                // Only valid for domain logons as a local account will use the local hashed passwords
                // to authenticate
                credentials = null;
                if (log.isErrorEnabled())
                    log.error("Client {} using NTLMv2 logon, not valid with passthru authentication", workstation);
            } else {
                // Check if the client has supplied a cached logon details object,
                // revalidate the password hash
                if (ntlmDetails == null) {
                    credentials = null;
                    if (this.allowNtlmDetailsStore)
                        // check if connection from this client (pair: clientIP and username from NTLM Type3 packet)
                        // was already authenticated
                        credentials = this.ntlmLogonDetailsCache.getWebCredentials(type3Msg, null);
                    if (credentials == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("processing type 3 message - ntlmDetails is not defined");
                        }
                        restartLoginChallenge(context, req, res); // setting WWW-Authenticate header by restartLoginChallenge
                        return false;
                    }
                    authenticated = true;
                } else {
                    // Create the domain logon authentication token

                    credentials = new NTLMCredentials(type3Msg.getUserName(), type3Msg.getNTLMHash());
                    // This is the token created in processType1. It is cleared in the finally
                    // block below, so each challenge can be validated only once.
                    NTLMPassthruToken authToken = (NTLMPassthruToken) ntlmDetails.getAuthenticationToken();

                    // Validate the password using the Type3 password hash

                    authToken.setUserAndPassword(type3Msg.getUserName(), type3Msg.getNTLMHash(), 1);
                    try {
                        // Run the password through the authenticator

                        nltmAuthenticator.authenticate(authToken);

                        // Set the authentication status

                        authenticated = true;
                        if (this.allowNtlmDetailsStore)
                            this.ntlmLogonDetailsCache.prolongate(ntlmDetails);
                        // -- modification end  (client cached credentials) --

                        // if we are mapping guest users, then set the username so the session is
                        // setup using the mapped name
                        if (authToken.isGuestLogon()) {
                            userName = authenticationComponent.getGuestUserName();
                        }
                        authenticationComponent.setCurrentUser(userName);
                    } catch (BadCredentialsException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("Authentication failed, {})", ex.getMessage());
                        }
                    } catch (org.alfresco.repo.security.authentication.AuthenticationException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("Authentication failed, {}", ex.getMessage());
                        }
                    } finally {
                        // Clear the authentication token

                        ntlmDetails.setAuthenticationToken(null);
                    }
                }
            }
        }

        // The session user is created only when none exists. userInit records that, so
        // onLoginComplete can tell a new logon from one that went on. A mapping failure ends in
        // onValidateFailed without a new challenge.
        if (authenticated) {
            boolean userInit = false;
            if (user == null) {
                try {
                    String mappedUser = this.loginResolver.getMappedLogin(userName);
                    user = createUserEnvironment(session, mappedUser);
                    userInit = true;
                } catch (org.alfresco.repo.security.authentication.AuthenticationException ex) {
                    if (log.isDebugEnabled())
                        log.debug(String.format("Failed to validate user %1$s", userName), ex);
                    
                    onValidateFailed(context, req, res, session, credentials);
                    return false;
                }
            }

            onValidate(context, req, res, credentials);

            // Store the NTLM logon details in the session
            String srvName = getServerName();
            // The hash is saved so the next type 3 with an identical hash can take the fast path,
            // now that a session user exists.
            if (ntlmDetails == null) {
                ntlmDetails = new NTLMLogonDetails(userName, workstation, domain, false, srvName);
                ntlmDetails.setNTLMHashedPassword(type3Msg.getNTLMHash());
                // -- modification begin (client cached credentials) --
                setNtlmLogonDetails(session, ntlmDetails);
                if (log.isDebugEnabled())
                    log.debug("No cached NTLM details, created");
            } else {
                // Existing details are updated in place, so any cache entry sharing the same
                // object sees the new hash and names.
                ntlmDetails.setDetails(userName, workstation, domain, false, srvName);
                ntlmDetails.setNTLMHashedPassword(type3Msg.getNTLMHash());
                if (log.isDebugEnabled())
                    log.debug("Updated cached NTLM details");
            }
            // -- modification end (client cached credentials) --

            // DEBUG

            if (log.isDebugEnabled()) {
                log.debug("User logged on via NTLM, {}", ntlmDetails);
            }

            // User has been logged on, return to the main filter so that the next filter can
            // continue the request
            if (onLoginComplete(context, req, res, userInit))
                return true;
        } else {
            restartLoginChallenge(context, req, res);  // setting WWW-Authenticate header by restartLoginChallenge
        }
        return false;
    }
}
