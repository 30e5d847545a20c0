/*
 * Checks that RemoveVersionsPolicy thins a document's version history once a new version is
 * created. Each case writes settings with an interval of one hour in milliseconds, builds a Docs
 * folder holding one document, and passes a FixedHistory to the policy through a ServiceRegistry
 * wrapped in AlfrescoUtils. Versions the policy deletes disappear from that history's list, and
 * the labels left are compared with the expected ones.
 */
package cz.solvozo.alfresco.repository.behaviours;

import static org.junit.Assert.assertEquals;

import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;
import cz.solvozo.alfresco.utils.configurator.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoveVersionsPolicyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long HOUR = 3600000L;

	/** A history with given frozen dates, newest first. */
	private static class FixedHistory extends VersionService {
		/**
		 * Newest version first, in the order the minutes were given.
		 */
		final List<Version> versions = new ArrayList<Version>();

		/**
		 * The first minute value gets the highest label: for 220, 210, 200 the labels are 1.2, 1.1
		 * and 1.0, dated 220, 210 and 200 minutes after the epoch.
		 */
		FixedHistory(long... minutes) {
			super(null, null);
			for (int i = 0; i < minutes.length; i++) {
				versions.add(new Version("1." + (minutes.length - 1 - i), new Date(minutes[i] * 60000L)));
			}
		}

		@Override
		public VersionHistory getVersionHistory(NodeRef nodeRef) {
			// Each call builds a VersionHistory from the list as it stands, so it reflects the
			// deletions made so far.
			return new VersionHistory(versions);
		}

		@Override
		public void deleteVersion(NodeRef nodeRef, Version version) {
			versions.remove(version);
		}

		/**
		 * Labels of the versions still in the list, newest first.
		 */
		List<String> labels() {
			List<String> labels = new ArrayList<String>();
			for (Version v : versions) {
				labels.add(v.getVersionLabel());
			}
			return labels;
		}
	}

	private List<String> thin(int minReleases, long... minutes) throws Exception {
		File classes = new File(tmp.getRoot(), "shared/classes");
		classes.mkdirs();
		// The settings file goes to shared/classes under the folder named by catalina.base, where
		// Configuration("test.properties") is expected to find it.
		System.setProperty("catalina.base", tmp.getRoot().getAbsolutePath());
		Files.write(new File(classes, "test.properties").toPath(), ("remove-versions.active=true\nremove-versions.min.releases=" + minReleases
				+ "\nremove-versions.interval=" + HOUR + "\nremove-versions.paths=/company_home/Docs\n").getBytes(StandardCharsets.UTF_8));
		NodeService nodeService = new NodeService();
		Repository repository = new Repository(nodeService);
		FileFolderService fileFolderService = new FileFolderService(nodeService);
		NodeRef docs = fileFolderService.create(repository.getCompanyHome(), "Docs", ContentModel.TYPE_FOLDER).getNodeRef();
		NodeRef doc = fileFolderService.create(docs, "a.txt", ContentModel.TYPE_CONTENT).getNodeRef();
		FixedHistory history = new FixedHistory(minutes);
		ServiceRegistry registry = new ServiceRegistry();
		registry.setNodeService(nodeService);
		registry.setVersionService(history);
		RemoveVersionsPolicy policy = new RemoveVersionsPolicy(new Configuration("test.properties"), new PolicyComponent(), new AlfrescoUtils(registry, repository));
		policy.init();
		// Element 0 is the newest version and is passed as the one just created.
		policy.afterCreateVersion(doc, history.versions.get(0));
		return history.labels();
	}

	@Test
	public void keepsTheFirstOfEachIntervalAndTheCurrentVersion() throws Exception {
		// minutes: 3h40 (current), 3h30, 3h20, 3h10, 1h50, 1h40, 0h10
		assertEquals(Arrays.asList("1.6", "1.5", "1.2", "1.0"), thin(0, 220, 210, 200, 190, 110, 100, 10));
		// A minimum of 2 also keeps 1.4.
		assertEquals(Arrays.asList("1.6", "1.5", "1.4", "1.2", "1.0"), thin(2, 220, 210, 200, 190, 110, 100, 10));
		// With 3 versions and a minimum of 3, nothing is removed.
		assertEquals(Arrays.asList("1.2", "1.1", "1.0"), thin(3, 220, 210, 200));
	}
}
