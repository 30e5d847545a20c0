// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service;

import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;

/**
 * Alfresco's ServiceRegistry is an interface whose getters hand out the repository's services,
 * whereas this stub is a plain holder, so each getter returns null until its setter has run.
 */
public class ServiceRegistry {
    private NodeService nodeService;
    private ContentService contentService;
    private FileFolderService fileFolderService;
    private NamespaceService namespaceService;
    private PermissionService permissionService;
    private SearchService searchService;
    private TransactionService transactionService;
    private VersionService versionService;
    private PersonService personService;
    private LockService lockService;
    private CheckOutCheckInService checkOutCheckInService;

    public NodeService getNodeService() { return nodeService; }
    public void setNodeService(NodeService s) { nodeService = s; }
    public ContentService getContentService() { return contentService; }
    public void setContentService(ContentService s) { contentService = s; }
    public FileFolderService getFileFolderService() { return fileFolderService; }
    public void setFileFolderService(FileFolderService s) { fileFolderService = s; }
    public NamespaceService getNamespaceService() { return namespaceService; }
    public void setNamespaceService(NamespaceService s) { namespaceService = s; }
    public PermissionService getPermissionService() { return permissionService; }
    public void setPermissionService(PermissionService s) { permissionService = s; }
    public SearchService getSearchService() { return searchService; }
    public void setSearchService(SearchService s) { searchService = s; }
    public TransactionService getTransactionService() { return transactionService; }
    public void setTransactionService(TransactionService s) { transactionService = s; }
    public VersionService getVersionService() { return versionService; }
    public void setVersionService(VersionService s) { versionService = s; }
    public PersonService getPersonService() { return personService; }
    public void setPersonService(PersonService s) { personService = s; }
    public LockService getLockService() { return lockService; }
    public void setLockService(LockService s) { lockService = s; }
    public CheckOutCheckInService getCheckOutCheckInService() { return checkOutCheckInService; }
    public void setCheckOutCheckInService(CheckOutCheckInService s) { checkOutCheckInService = s; }
}
