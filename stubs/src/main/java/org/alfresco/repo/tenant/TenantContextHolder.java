// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.tenant;

public class TenantContextHolder {
    private static final ThreadLocal<String> domain = new ThreadLocal<String>();

    public static void setTenantDomain(String tenantDomain) {
        domain.set(tenantDomain);
    }
}
