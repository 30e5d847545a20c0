/*
 * Receives one callback per reported file change, with the file and operation.
 */
package cz.solvozo.alfresco.utils.watcher;

public interface FileModificationListener {

	void handleFileModification(FileModificationEvent event);
	
}
