/*
 * Checks that PathRelator.relate compares its first path with its second one whole segment at a
 * time: a trailing slash does not matter, and an empty second path relates to nothing.
 */
package cz.solvozo.alfresco.repository.acls;

import static org.junit.Assert.assertEquals;

import cz.solvozo.alfresco.repository.acls.PathRelator.PathRelation;

import org.junit.Test;

public class PathRelatorTest {

	@Test
	public void relatesSegmentBySegment() {
		assertEquals(PathRelation.SUB_PATH, PathRelator.relate("/company_home/a/b", "/company_home/a/"));
		assertEquals(PathRelation.SUPER_PATH, PathRelator.relate("/company_home/a/", "/company_home/a/b"));
		assertEquals(PathRelation.IDENTICAL, PathRelator.relate("/company_home/a/", "/company_home/a"));
		// "ab" starts with the text "a" but is a different segment, so it is not a sub-path.
		assertEquals(PathRelation.DIFFERENT, PathRelator.relate("/company_home/ab", "/company_home/a"));
		assertEquals(PathRelation.DIFFERENT, PathRelator.relate("/company_home/a/c", "/company_home/a/b"));
		assertEquals(PathRelation.DIFFERENT, PathRelator.relate("/company_home/a", ""));
	}
}
