/*
 * Tests the parameter getters of the controller base class against a stub request backed by a map.
 * It covers URL-decoded values, empty or missing values and a number that cannot be parsed.
 */
package cz.solvozo.alfresco.db.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class AbstractDaoControllerTest {

	/**
	 * Stub whose parameters come straight from the map, so a key that is not there yields null.
	 */
	private static WebScriptRequest request(final Map<String, String> params) {
		return new WebScriptRequest() {
			public String getParameter(String name) {
				return params.get(name);
			}

			public String getURL() {
				return "/solnet/data";
			}

			public String getServiceContextPath() {
				return "/alfresco/service";
			}
		};
	}

	@Test
	public void readsTheRequestsParameters() throws Exception {
		// processRequest is stubbed out because only the inherited getters are exercised.
		AbstractDaoController controller = new AbstractDaoController() {
			public Map<String, Object> processRequest(WebScriptRequest request) {
				return null;
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		// Percent-encoded on purpose: the getter must turn %20 into a space and %2B into a plus
		// sign.
		params.put("query", "John%20Smith%2B");
		params.put("noderef", "workspace%3A%2F%2FSpacesStore%2F1");
		params.put("maxitems", "20");
		assertEquals("John Smith+", controller.getQuery(request(params)));
		assertEquals("workspace://SpacesStore/1", controller.getNodeRef(request(params)));
		assertEquals(20, controller.getMaxItem(request(params)));

		params.clear();
		// An empty query and a missing noderef both come back as null, and a missing maxitems
		// comes back as -1.
		params.put("query", "");
		assertNull(controller.getQuery(request(params)));
		assertNull(controller.getNodeRef(request(params)));
		assertEquals(-1, controller.getMaxItem(request(params)));
		// A value that is not a number also falls back to -1.
		params.put("maxitems", "many");
		assertEquals(-1, controller.getMaxItem(request(params)));
	}
}
