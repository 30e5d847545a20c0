/*
 * Lists the kinds of change a file event can report.
 */
package cz.solvozo.alfresco.utils.watcher;

public enum FileOperation {

	CREATED,
	MODIFIED,
	DELETED
	
}
