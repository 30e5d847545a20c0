package cz.solvozo.alfresco.repository.acls;

/**
 * Relates two slash separated paths segment by segment; trailing slashes are ignored. An empty path
 * relates to no path, so it is DIFFERENT from every one.
 */
public class PathRelator {

	public enum PathRelation {
		IDENTICAL, SUB_PATH, SUPER_PATH, DIFFERENT
	}

	/**
	 * Relation of path to other: SUB_PATH when path lies below other, SUPER_PATH when above it.
	 */
	public static PathRelation relate(String path, String other) {
		if (path.isEmpty() || other.isEmpty()) {
			return PathRelation.DIFFERENT;
		}
		String[] segments = split(path);
		String[] otherSegments = split(other);
		int common = Math.min(segments.length, otherSegments.length);
		for (int i = 0; i < common; i++) {
			if (!segments[i].equals(otherSegments[i])) {
				return PathRelation.DIFFERENT;
			}
		}
		if (segments.length == otherSegments.length) {
			return PathRelation.IDENTICAL;
		}
		return segments.length > otherSegments.length ? PathRelation.SUB_PATH : PathRelation.SUPER_PATH;
	}

	private static String[] split(String path) {
		String trimmed = path.replaceAll("/+$", "");
		return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
	}
}
