// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.transaction;

import org.alfresco.error.AlfrescoRuntimeException;

/** No transactions in the stand-in: the callback simply runs. */
public class RetryingTransactionHelper {
    public interface RetryingTransactionCallback<Result> {
        Result execute() throws Throwable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback, boolean readOnly) {
        try {
            return callback.execute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new AlfrescoRuntimeException("transaction failed", e);
        }
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback) {
        return doInTransaction(callback, false);
    }
}
