// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.tenant;

import org.alfresco.error.AlfrescoRuntimeException;

public class TenantUtil {
    public interface TenantRunAsWork<Result> {
        Result doWork() throws Exception;
    }

    /**
     * tenantDomain is ignored; Alfresco runs the work as that tenant's system user.
     */
    public static <R> R runAsSystemTenant(TenantRunAsWork<R> work, String tenantDomain) {
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AlfrescoRuntimeException("tenant work failed", e);
        }
    }
}
