/*
 * Checks that AlfrescoUtils finds nodes by path below company home and prints a node's path. Data
 * Dictionary is created with the association name app:dictionary and the cm:name "Data
 * Dictionary", while Sales and Team are created by name only. The assertions show lookups that
 * skip empty segments, ignore case, return company home for its own path and return null when a
 * segment is missing.
 */
package cz.solvozo.alfresco.repository.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Serializable;
import java.util.Collections;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.Test;

public class AlfrescoUtilsTest {

	@Test
	public void findsNodesByPathBelowCompanyHome() {
		NodeService nodeService = new NodeService();
		Repository repository = new Repository(nodeService);
		FileFolderService fileFolderService = new FileFolderService(nodeService);
		// The lookup below uses "dictionary", the local name of this association, not the folder's
		// cm:name.
		NodeRef dictionary = nodeService.createNode(repository.getCompanyHome(), ContentModel.ASSOC_CONTAINS,
				QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "dictionary"), ContentModel.TYPE_FOLDER,
				Collections.<QName, Serializable>singletonMap(ContentModel.PROP_NAME, "Data Dictionary")).getChildRef();
		NodeRef scripts = fileFolderService.create(dictionary, "Scripts", ContentModel.TYPE_FOLDER).getNodeRef();
		NodeRef sales = fileFolderService.create(repository.getCompanyHome(), "Sales", ContentModel.TYPE_FOLDER).getNodeRef();
		NodeRef team = fileFolderService.create(sales, "Team", ContentModel.TYPE_FOLDER).getNodeRef();
		ServiceRegistry registry = new ServiceRegistry();
		registry.setNodeService(nodeService);
		registry.setFileFolderService(fileFolderService);
		AlfrescoUtils utils = new AlfrescoUtils(registry, repository);

		assertEquals(scripts, utils.getNodeByPath("/company_home/dictionary/Scripts"));
		// Doubled slashes, a trailing slash and a different letter case still lead to Team.
		assertEquals(team, utils.getNodeByPath("//Company_Home//SALES/team/"));
		assertEquals(repository.getCompanyHome(), utils.getNodeByPath("/company_home"));
		// A missing middle segment yields null, even though Team exists elsewhere.
		assertNull(utils.getNodeByPath("/company_home/Sales/none/Team"));
		// The printed path is built from folder names below /company_home.
		assertEquals("/company_home/Sales/Team", utils.getReadablePath(team));
	}
}
