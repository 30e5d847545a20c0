/*
 * Describes one file change for listeners: the object that fired it, the affected file, and
 * whether the file was created, modified or deleted.
 */
package cz.solvozo.alfresco.utils.watcher;

import java.io.File;
import java.util.EventObject;

public class FileModificationEvent extends EventObject {

	private static final long serialVersionUID = -6706831664365211806L;
	
	private File file;
	private FileOperation operation;
	
	public FileModificationEvent(Object source, File file, FileOperation operation) {
		super(source);
		
		this.file = file;
		this.operation = operation;
	}

	public File getFile() {
		return file;
	}
	
	public FileOperation getOperation() {
		return operation;
	}
	
}
