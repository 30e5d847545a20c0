/*
 * Thins the version history of documents after each new version is committed, while
 * remove-versions.active is true. afterCreateVersion skips nodes that no longer exist and runs
 * removeVersions with system rights; removeVersions acts only on documents whose path PathRelator
 * relates to a configured path as SUB_PATH. It leaves the first removeVersionsMinReleases entries
 * of the history list untouched and, among the rest, deletes a version whose modified time falls
 * in the same interval bucket as the entry examined just before it.
 */
package cz.solvozo.alfresco.repository.behaviours;

import cz.solvozo.alfresco.repository.acls.PathRelator;
import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;
import cz.solvozo.alfresco.utils.configurator.Configuration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.version.VersionServicePolicies;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveVersionsPolicy extends AbstractPolicy implements VersionServicePolicies.AfterCreateVersionPolicy {
	private static final Logger log = LoggerFactory.getLogger(RemoveVersionsPolicy.class);
	// one format a thread, as versions of several documents are thinned at once
	private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	private static final String REMOVE_VERSIONS_ACTIVE_PROP = "remove-versions.active";
	private static final String REMOVE_VERSIONS_MIN_RELEASES_PROP = "remove-versions.min.releases";
	private static final String PATHS_PROP = "remove-versions.paths";
	private static final String REMOVE_VERSIONS_INTERVAL_PROP = "remove-versions.interval";

	private static final int REMOVE_VERSIONS_MIN_RELEASES_DEFAULT = 300;
	/**
	 * One week in milliseconds, 604,800,000, which fits in an int.
	 */
	private static final int REMOVE_VERSIONS_INTERVAL_DEFAULT = 7*24*60*60*1000;

	private int removeVersionsMinReleases = REMOVE_VERSIONS_MIN_RELEASES_DEFAULT;
	private int removeVersionsInterval = REMOVE_VERSIONS_INTERVAL_DEFAULT;
	/**
	 * Normalised path prefixes from getPaths; null means no document is thinned.
	 */
	private String[] paths;

	public RemoveVersionsPolicy(Configuration configuration, PolicyComponent policyComponent, AlfrescoUtils alfrescoUtils) {
		super(configuration, policyComponent, alfrescoUtils);
	}

	@Override
	protected void processProperties(Properties properties) {
		isActive = Boolean.parseBoolean(properties.getProperty(REMOVE_VERSIONS_ACTIVE_PROP, "false"));
		// Both numbers are read as int; the defaults keep 300 entries and use a one-week bucket.
		removeVersionsMinReleases = Integer.parseInt(properties.getProperty(REMOVE_VERSIONS_MIN_RELEASES_PROP, Integer.toString(REMOVE_VERSIONS_MIN_RELEASES_DEFAULT)));
		removeVersionsInterval = Integer.parseInt(properties.getProperty(REMOVE_VERSIONS_INTERVAL_PROP, Integer.toString(REMOVE_VERSIONS_INTERVAL_DEFAULT)));
		paths = getPaths(properties.getProperty(PATHS_PROP, null));
		log.info("New properties:\n\tisActive:                  {}\n\tremoveVersionsMinReleases: {}\n\tremoveVersionsInterval:    {}\n\tpaths                      {}",
				new Object[] { isActive, removeVersionsMinReleases, removeVersionsInterval, paths });
	}

	@Override
	protected void bindBehaviours() {
		Behaviour afterCreateVersionBehaviour = new JavaBehaviour(this, "afterCreateVersion", Behaviour.NotificationFrequency.TRANSACTION_COMMIT);
		bindBehaviour(afterCreateVersionBehaviour, "afterCreateVersion", ContentModel.TYPE_CONTENT);
	}

	public void afterCreateVersion(final NodeRef versionableNode, final Version version) {
		boolean exists = alfrescoUtils.nodeExists(versionableNode);
		if (!exists) {
			return;
		}
		
		if (log.isTraceEnabled()) {
			log.trace("afterCreateVersion({}, {})", versionableNode, version);
		}
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				removeVersions(versionableNode, version);
				return null;
			}
		});
	}

	private void removeVersions(NodeRef nodeRef, Version version) {
		String readablePath = "??";
		try {
			readablePath = alfrescoUtils.getReadablePath(nodeRef);
			if (!isDocumentRemovable(readablePath)) {
				return;
			}
			VersionHistory vh = alfrescoUtils.getVersionService().getVersionHistory(nodeRef);
			if (vh == null) {
				log.debug("node '{}' does not have version history", readablePath);
				return;
			}
			List<Version> versions = new ArrayList<Version>(vh.getAllVersions());
			// A history with at most removeVersionsMinReleases entries is left alone; with the
			// default 300, the 301st entry is the first one examined.
			if (versions.size() <= removeVersionsMinReleases) {
				log.debug("no versions to remove ({}<={}, path={})", new Object[] { versions.size(), removeVersionsMinReleases, readablePath });
				return;
			}
			// -1 is below the rounded time of any non-negative date, so the first entry examined
			// is always kept.
			long lastRoundedTime = -1;
			for (int i = removeVersionsMinReleases; i < versions.size(); i++) {
				Version ver = versions.get(i);
				String created = sdf.get().format(ver.getFrozenModifiedDate().getTime());
				// do not delete current version
				if (!ver.getVersionLabel().equals(version.getVersionLabel())) {
					// Floors the modified time to the start of its bucket. With the one-week
					// interval, 1,000,000,000 ms and 1,100,000,000 ms both give 604,800,000, so
					// the second of two such consecutive entries is deleted; 1,300,000,000 gives
					// 1,209,600,000 and is kept.
					long roundedTime = (ver.getFrozenModifiedDate().getTime() / removeVersionsInterval) * removeVersionsInterval;
					if (lastRoundedTime == roundedTime) {
						log.debug("version {} will be removed (created={}, path={})", new Object[] { ver.getVersionLabel(), created, readablePath });
						alfrescoUtils.getVersionService().deleteVersion(nodeRef, ver);
						log.debug("version {} successfully removed (created={}, path={})", new Object[] { ver.getVersionLabel(), created, readablePath });
					} else {
						log.debug("version {} won't be removed (created={}, path={})", new Object[] { ver.getVersionLabel(), created, readablePath });
					}
					// Updated after deletions too, so in a run of entries sharing one bucket only
					// the first is kept; the new version itself is skipped without touching this
					// value.
					lastRoundedTime = roundedTime;
				}
			}
		} catch (Exception e) {
			// Any failure ends the pass for this node and is only logged, not rethrown.
			String msg = String.format("error when removing versions (path=%1$s)", readablePath);
			log.error(msg, e);
		} finally {
			log.trace("afterCreateVersion()):void");
		}
	}
	
	/**
	 * Returns true at the first configured path of which PathRelator reports the document path as
	 * SUB_PATH.
	 */
	private boolean isDocumentRemovable(String docPath) {
		if (paths == null) {
			log.debug("'paths' property is not specified");
			return false;
		}		
		for (String path : paths) {
			PathRelator.PathRelation relation = PathRelator.relate(docPath, path);
			if (relation == PathRelator.PathRelation.SUB_PATH) {
				return true;
			}
		}
		log.trace("document '{}' not found in removable path", docPath);
		return false;
	}

	/**
	 * Splits on '|' and gives each non-empty trimmed entry a leading and trailing slash in place:
	 * 'docs|/archive' gives ['/docs/', '/archive/']; null stays null.
	 */
	private static String[] getPaths(String paths) {
		if (paths == null) {
			return null;
		}
		String[] result = paths.split("\\|");
		for (int i = 0; i < result.length; i++) {
			String path = result[i].trim();
			if (path == null || "".equals(path)) {
				continue;
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			result[i] = path;
		}
		return result;
	}
}
