// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public class TransactionService {
    private final RetryingTransactionHelper helper = new RetryingTransactionHelper();

    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return helper;
    }
}
