/*
 * Wraps the repository services from the service registry and adds path and node helpers on top of
 * them. Construction caches the company home node and a map from the association names of its
 * children to their display names, built once as the system user. getNodeByPath uses that map to
 * translate the first path segment before it resolves names below company home. The *BySystem
 * variants run the plain lookups as the system user unless the caller already is that user, so
 * their results do not depend on the caller's permissions.
 */
package cz.solvozo.alfresco.repository.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.search.LimitBy;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.PathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoUtils {

	private static Logger log = LoggerFactory.getLogger(AlfrescoUtils.class);

	// root node ref
	private NodeRef companyHomeRef;

	protected final ContentService contentService;
	protected final FileFolderService fileFolderService;
	protected final NamespaceService namespaceService;
	protected final NodeService nodeService;
	protected final PermissionService permissionService;
	protected final SearchService searchService;
	protected final TransactionService transactionService;
	protected final VersionService versionService;
	protected ServiceRegistry serviceRegistry;
	protected final Repository repository;

    public static final String COMPANY_HOME = "company_home";
    public static final String COMPANY_HOME_PATH = "/" + COMPANY_HOME;

	/**
     * CompanyHome subfolders mapping of association local name to PROP_NAME
     */
	private Map<String,String> companyHomeFolders;

    public AlfrescoUtils(ServiceRegistry serviceRegistry, Repository repository) {

        contentService = serviceRegistry.getContentService();
        fileFolderService = serviceRegistry.getFileFolderService();
        namespaceService = serviceRegistry.getNamespaceService();
        nodeService = serviceRegistry.getNodeService();
        permissionService = serviceRegistry.getPermissionService();
        searchService = serviceRegistry.getSearchService();
        transactionService = serviceRegistry.getTransactionService();
        versionService = serviceRegistry.getVersionService();

        this.serviceRegistry = serviceRegistry;
        this.repository = repository;

        // A failure in init is only logged; the instance is still returned with whatever was set
        // before the error.
        try {
            init();
        } catch (Exception e) {
            log.error("cannot initialize AlfrescoUtils instance", e);
        }
    }

    private void init() {
        companyHomeRef = repository.getCompanyHome();
        createCompanyHomeFoldersHash();
    }

    private void createCompanyHomeFoldersHash() {

	    companyHomeFolders = new HashMap<String,String>();

        // Runs as the system user so that every child is mapped, whatever the constructing user
        // may read. An error stops the loop and leaves the map with the entries added so far.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {

                try {
                    List<ChildAssociationRef> children = nodeService.getChildAssocs(repository.getCompanyHome(), ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
                    for (ChildAssociationRef child: children) {
                        String assocName = child.getQName().getLocalName();
                        String nodeName = (String) nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME);
                        companyHomeFolders.put(assocName,nodeName);
                    }
                } catch (Exception e) {
                    log.error("cannot create COMPANY HOME folders mapping: {}",e.getMessage());
                }

                return null;
            }
        });

        if(log.isTraceEnabled()) {
            log.trace("COMPANY HOME folders mapping: {}",companyHomeFolders);
        }
    }

    /**
     * Falls back to the association name itself, so a segment that is already a display name is
     * used as it is.
     */
    private String getCompanyHomeFolder(String assocName) {
        String nodeName = companyHomeFolders.get(assocName);
        return nodeName == null ? assocName : nodeName;
    }

	public NodeRef getCompanyHome() {
		return companyHomeRef;
	}

	public String getReadablePath(NodeRef nodeRef) {
		if (nodeRef == null) {
			return null;
		}
		// Any failure, such as a node that no longer exists, gives null. Passing true makes the
		// display path include the node's own name.
		try {
			Path path = nodeService.getPath(nodeRef);
			return PathUtil.getDisplayPath(path, true);
		} catch (Exception e) {
           return null;
        }
	}

    /**
     * gets readable path independent of running user.
     */
    public String getReadablePathBySystem(final NodeRef nodeRef) {
        // The caller is already the system user, so the method calls directly and does not nest
        // another runAsSystem.
        if(AuthenticationUtil.isRunAsUserTheSystemUser()) {
            return getReadablePath(nodeRef);
        }

        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
            @Override
            public String doWork() throws Exception {
                return getReadablePath(nodeRef);
            }
        });
    }

    /**
     * gets node by path independent of running user.
     */
    public NodeRef getNodeByPathBySystem(final String path) {

        if(AuthenticationUtil.isRunAsUserTheSystemUser()) {
            return getNodeByPath(path);
        }

        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>() {
            @Override
            public NodeRef doWork() throws Exception {
                return getNodeByPath(path);
            }
        });
    }

	/*
	 * function will return null, if node not found / exist
	 */
	public final NodeRef getNodeByPath(String targetPath) {

        log.trace("getting node for path '{}'",targetPath);
        long start = System.nanoTime();

        if (targetPath == null) return null;

        // The whole path is lower-cased, so the folder map only matches association names that are
        // themselves lower case.
        targetPath = targetPath.toLowerCase();

		NodeRef nodeRef = repository.getCompanyHome();
		// Trace: "//Company_Home//Sites/" becomes "//company_home//sites/", then
		// "/company_home/sites/" after collapsing slashes, then "company_home/sites/" and
		// "/sites/" after the prefix cuts, and finally "sites".
		String cleanTargetPath = targetPath.replaceAll("/+", "/");

        // starts with / ?
        if (cleanTargetPath.startsWith("/")) cleanTargetPath = cleanTargetPath.substring(1);

        // Cutting the prefix leaves a leading slash ("company_home/sites" → "/sites"), which the
        // second leading-slash check below removes.
        if (cleanTargetPath.startsWith(AlfrescoUtils.COMPANY_HOME)) cleanTargetPath = cleanTargetPath.substring(AlfrescoUtils.COMPANY_HOME.length());

        // ends with / ?
		if (cleanTargetPath.endsWith("/")) cleanTargetPath = cleanTargetPath.substring(0, cleanTargetPath.length() - 1);

        // starts with / ?
        if (cleanTargetPath.startsWith("/")) cleanTargetPath = cleanTargetPath.substring(1);

        // return company home
        if (cleanTargetPath.length() == 0) return nodeRef;

		// resolve companyHome paths
		String[] assocNames = cleanTargetPath.split("/");
		// Only the first segment goes through the folder map; deeper segments reach
		// resolveNamePath in lower case. A missing name gives null, and any other exception
		// propagates to the caller.
		try {
            // parse company home folders mapping
            assocNames[0] = getCompanyHomeFolder(assocNames[0]);
            // resolve node path
			nodeRef = fileFolderService.resolveNamePath(repository.getCompanyHome(), Arrays.asList(assocNames)).getNodeRef();
		} catch (FileNotFoundException fnfe) {
			nodeRef = null;
		}

        // start is taken on every call, but the elapsed time is computed only when tracing is on.
        // Nanoseconds divided by 1e9 give the seconds that are printed.
        if(log.isTraceEnabled()) {
            long end = System.nanoTime();
            if(nodeRef==null) {
                log.trace("no node found for path '{}' ({} secs)",targetPath,String.format("%.4f",(end-start)/1000000000f));
            } else {
                log.trace("node found for path '{}' -> {} ({} secs)",targetPath,nodeRef,String.format("%.4f",(end-start)/1000000000f));
            }
        }

        return nodeRef;
	}

	public long getCountOfSubnodes(NodeRef nodeRef, QName type) {

        if(log.isDebugEnabled()) {
            log.debug("getting count of subnodes of type '{}' of node '{}'",type,getReadablePath(nodeRef));
        }

		// The query needs the node's path in prefixed QName form, which the namespace service
		// supplies.
		Path path = nodeService.getPath(nodeRef);
		String prefixPath = path.toPrefixString(namespaceService);

		// prepare query
		String query = String.format("PATH:\"%1$s//.\" AND TYPE:\"%2$s\"", prefixPath, type);

		// prepare search
		SearchParameters sp = new SearchParameters();
		sp.addStore(nodeRef.getStoreRef());
		sp.setLanguage(SearchService.LANGUAGE_LUCENE);
		sp.setQuery(query);
		// UNLIMITED stops a configured result limit from capping the count that getNumberFound
		// reports.
		sp.setLimitBy(LimitBy.UNLIMITED);

		// execute query
		ResultSet results = searchService.query(sp);

		long count;
		try {
			count = results.getNumberFound();
		} finally {
			// The result set is closed even if reading the count throws.
			results.close();
		}

        if(log.isDebugEnabled()) {
            log.debug("node '{}' has {} of type '{}'",getReadablePath(nodeRef),count,type);
        }

		return count;
	}

	public InputStream getContentStream(NodeRef nodeRef) {

        log.debug("getting input stream for node '{}'",nodeRef);

		ContentReader cr = contentService.getReader(nodeRef, ContentModel.PROP_CONTENT);
		return cr.getContentInputStream();
	}

	public ContentService getContentService() {
		return contentService;
	}

	public FileFolderService getFileFolderService() {
		return fileFolderService;
	}

	public NamespaceService getNamespaceService() {
		return namespaceService;
	}

	public NodeService getNodeService() {
		return nodeService;
	}

	public PermissionService getPermissionService() {
		return permissionService;
	}

	public SearchService getSearchService() {
		return searchService;
	}

	public TransactionService getTransactionService() {
		return transactionService;
	}

	public VersionService getVersionService() {
		return versionService;
	}

    public Repository getRepository() { return repository; }

    public String getCurrentVersion(NodeRef nodeRef) {
        try {
            // An unversioned node gives a null version, so reading the label throws and "n/a" is
            // returned, as it is for any other failure.
            Version currentVersion = versionService.getCurrentVersion(nodeRef);
            return currentVersion.getVersionLabel();
        } catch(Exception e) {
            return "n/a";
        }
    }

    public boolean nodeExists(NodeRef nodeRef) {
        return nodeService.exists(nodeRef);
    }

    public boolean nodeExistsBySystem(final NodeRef nodeRef) {
        if(AuthenticationUtil.isRunAsUserTheSystemUser()) {
            return nodeExists(nodeRef);
        }
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
            @Override
            public Boolean doWork() throws Exception {
                return nodeExists(nodeRef);
            }
        });
    }

    /**
     * resolves the path (including COMPANY HOME folder shortcuts
     * and the "/company_home" prefix) and returns the real
     * readable path of the node.
     *
     * @param path
     * @return corrected path or original passed path when correction failed
     */
    public String getCorrectedPath(String path) {

        try {
            log.trace("performing path correction: {}",path);

            // If the path does not resolve, nodeRef is null and getReadablePath returns null, so
            // the result is null. The original path is returned only when one of these calls
            // throws.
            NodeRef nodeRef = getNodeByPathBySystem(path);
            String result = getReadablePathBySystem(nodeRef);

            log.debug("trace correction: {} => {}",path,result);
            return result;

        } catch (Exception e) {
            log.error("cannot perform root path correction",e);
        }

        return path;
    }

    public List<NodeRef> getNodeChildren(NodeRef parent, QName type) {
        Set<QName> types = new HashSet<QName>();
        types.add(type);

        List<NodeRef> result = new ArrayList<NodeRef>();
        // The child associations are filtered by the given child node type, and their order is
        // kept in the result.
        for(ChildAssociationRef childAssoc : nodeService.getChildAssocs(parent,types)) {
            result.add(childAssoc.getChildRef());
        }
        return result;
    }

    public NodeRef getParentNode(NodeRef nodeRef) {
        // At the store root the primary parent association has no parent, so this returns null
        // there.
        NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
        if(log.isTraceEnabled()) {
            log.debug("got parent node '{}' of node '{}'",getReadablePath(parent),getReadablePath(nodeRef));
        }
        return parent;
    }

    /**
     * gets property of the nearest node (itself or ancestor) having the aspect.
     *
     * @param nodeRef
     * @param aspect
     * @param property
     * @param <T> type of property
     * @return property value
     */
    public <T> T getParentAspectProperty(NodeRef nodeRef, QName aspect, QName property) {
        // Checks the node itself first, then walks primary parents upward. The walk stops at the
        // cached company home or at the store root, which are still checked for the aspect before
        // null is returned.
        boolean hasAspect = getNodeService().hasAspect(nodeRef, aspect);
        if (hasAspect) {
            // The unchecked cast trusts the caller: if T does not match the stored value,
            // ClassCastException is thrown where the caller assigns the result, not here.
            return (T) getNodeService().getProperty(nodeRef, property);
        } else {
            // also check, we are not on company_home node
            if (nodeRef.equals(companyHomeRef)) {
                // we already reached top node and did not find property
                return null;
            }

            // get parent
            NodeRef parentNodeRef = getNodeService().getPrimaryParent(nodeRef).getParentRef();
            if (parentNodeRef == null) {
                // we passed the store root and did not find property
                return null;
            }

            // recursive call
            return getParentAspectProperty(parentNodeRef, aspect, property);
        }
    }

}
