// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.Authentication;
import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;

import org.alfresco.util.Pair;

/** Keeps the fully authenticated and the run-as user per thread. */
public class AuthenticationUtil {
    private static final String SYSTEM_USER_NAME = "System";
    private static final ThreadLocal<Authentication> fullUser = new ThreadLocal<Authentication>();
    private static final ThreadLocal<Authentication> runAsUser = new ThreadLocal<Authentication>();

    public interface RunAsWork<Result> {
        Result doWork() throws Exception;
    }

    public static Authentication setFullyAuthenticatedUser(String userName) {
        Authentication auth = new UsernamePasswordAuthenticationToken(userName, "", new GrantedAuthority[0]);
        fullUser.set(auth);
        runAsUser.set(auth);
        return auth;
    }

    public static void clearCurrentSecurityContext() {
        fullUser.remove();
        runAsUser.remove();
    }

    public static String getFullyAuthenticatedUser() {
        return fullUser.get() == null ? null : fullUser.get().getName();
    }

    public static String getRunAsUser() {
        return runAsUser.get() == null ? null : runAsUser.get().getName();
    }

    public static Authentication getRunAsAuthentication() {
        return runAsUser.get();
    }

    public static boolean isRunAsUserTheSystemUser() {
        return SYSTEM_USER_NAME.equals(getRunAsUser());
    }

    public static String getSystemUserName() {
        return SYSTEM_USER_NAME;
    }

    /**
     * Always returns the whole name with an empty tenant, whereas Alfresco splits a tenant domain
     * off the user name when multi-tenancy is on.
     */
    public static Pair<String, String> getUserTenant(String userName) {
        return new Pair<String, String>(userName, "");
    }

    public static <R> R runAsSystem(RunAsWork<R> work) {
        return runAs(work, SYSTEM_USER_NAME);
    }

    public static <R> R runAs(RunAsWork<R> work, String userName) {
        Authentication previous = runAsUser.get();
        runAsUser.set(new UsernamePasswordAuthenticationToken(userName, "", new GrantedAuthority[0]));
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthenticationException("run as " + userName + " failed", e);
        } finally {
            runAsUser.set(previous);
        }
    }
}
