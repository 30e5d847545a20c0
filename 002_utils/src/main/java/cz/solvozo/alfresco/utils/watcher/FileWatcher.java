package cz.solvozo.alfresco.utils.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wrapper making monitoring a file more convenient. Hides the complexity from user.
 */
public class FileWatcher {
  private static final Logger log = LoggerFactory.getLogger(FileWatcher.class);

  private List<FileModificationListener> listeners;
  private FileAlterationObserver fileObserver;
  private FileAlterationMonitor fileMonitor;
  private File monitoredFile;
  /**
   * Milliseconds between polls, 15 seconds unless set.
   */
  private int pollingInterval = 15000;

  /**
   * Default constructor.
   */
  public FileWatcher() {
    listeners = new ArrayList<FileModificationListener>();
  }

  /**
   * The constructor with parameters.
   *
   * @param monitoredFile
   * @param pollingInterval
   */
  public FileWatcher(final File monitoredFile, final int pollingInterval) {
    this();

    this.pollingInterval = pollingInterval;

    this.monitoredFile = monitoredFile;

    // Monitoring starts at once. Listeners added afterwards get only events from later polls.
    startWatching();
  }

  /**
   * Adds new listener to folder changes. No duplication check is done.
   *
   * @param listener
   */
  public synchronized void addListener(final FileModificationListener listener) {
    listeners.add(listener);
  }

  /**
   * Should remove only one (the first) listener instance from the collection
   * of listeners. Does nothing if the list if empty or the &lt;code&gt;listener&lt;/code&gt;
   * does not match with on of collection elements.
   *
   * @param listener listener instance to be removed
   */
  public synchronized void removeListener(FileModificationListener listener) {
    listeners.remove(listener);
  }

  /**
   * Sets the new file to be monitored.
   *
   * @param file
   */
  public void setMonitoredFile(File file) {
    // Stopping clears every registered listener, so listeners must be added again after any change
    // of file or interval.
    stopWatching();

    // With null, the watcher stays stopped and the previous file is kept.
    if (file == null) {
      log.warn("cannot monitor file - no file specified");

      return;
    }

    monitoredFile = file;

    startWatching();
  }

  /**
   * Returns currently monitored file.
   *
   * @return file under monitoring
   */
  public File getMonitoredFile() {
    return this.monitoredFile;
  }

  /**
   * Sets new polling interval. Restarts the monitoring using new interval.
   *
   * @param interval polling interval (millis)
   */
  public void setPollingInterval(int interval) {
    this.pollingInterval = interval;

    // This restarts with the current file. If no file is set, the watcher only stops and logs a
    // warning.
    setMonitoredFile(monitoredFile);
  }

  /**
   * Gets current polling interval.
   */
  public int getPollingInterval() {
    return this.pollingInterval;
  }

  /**
   * Stops file monitoring and releases all internal resources.
   */
  public void dispose() {
    stopWatching();
  }

  /**
   * Fires file change event and notifies all listeners.
   * Should be called in synchronized context.
   *
   * @param file
   * @param operation
   */
  private synchronized void fireEvent(File file, FileOperation operation) {
    FileModificationEvent event = new FileModificationEvent(this, file, operation);

    // The lock is held during delivery, so the list cannot change mid-loop. An exception from one
    // listener skips the rest.
    for (FileModificationListener listener : listeners) {
      listener.handleFileModification(event);
    }
  }

  /**
   * Starts watching the specified folder.
   */
  private synchronized void startWatching() {
    if (monitoredFile == null) {
      log.warn("cannot start monitoring folder - no folder specified");

      return;
    }

    // A fresh observer and monitor are built on every start, because stopWatching discards the old
    // ones.
    fileObserver = new FileAlterationObserver(monitoredFile);
    fileMonitor = new FileAlterationMonitor(pollingInterval);

    // listener is needed in order to receive file modification events
    FileAlterationListener fileListener = new FileAlterationListenerAdaptor() {

      @Override
      public void onFileCreate(final File file) {
        fireEvent(file, FileOperation.CREATED);
      }

      @Override
      public void onFileChange(final File file) {
        fireEvent(file, FileOperation.MODIFIED);
      }

      @Override
      public void onFileDelete(final File file) {
        fireEvent(file, FileOperation.DELETED);
      }
    };

    fileObserver.addListener(fileListener);
    fileMonitor.addObserver(fileObserver);

    try {
      // A failed start is only logged. The caller is not told, and no events arrive.
      fileMonitor.start();

      log.debug("folder monitoring '{}' started", monitoredFile.getAbsolutePath());
    } catch (Exception e) {
      String msg = String.format("cannot start observing file '%1$s'", monitoredFile);

      log.error(msg, e);
    }
  }

  /**
   * Should stop file watching mechanism and release all resources. This method
   * can be called from different contexts, so removeAllListeners() and
   * fireEvent() should be called in synchronized context to ensure no
   * notification will be done after listener removal.
   */
  private synchronized void stopWatching() {
    // remove all listeners at first
    removeAllListeners();

    // Each cleanup step is guarded on its own, so a failing destroy still lets the monitor stop.
    try {
      if (fileObserver != null) {
        fileObserver.destroy();

        log.debug("file observer destroyed");
      }
    } catch (Exception e) {
      log.warn("cannot destroy file observer");
    } finally {
      // The field is cleared even on failure, so the next stop skips the object and the next start
      // replaces it.
      fileObserver = null;
    }

    try {
      if (fileMonitor != null) {
        fileMonitor.stop();
      }
    } catch (Exception e) {
      log.warn("cannot stop monitoring file", e);
    } finally {
      fileMonitor = null;
    }

    log.debug("file watching has been stopped '{}'",
        (this.monitoredFile != null ? this.monitoredFile.getAbsolutePath() : "n/a"));
  }

  /**
   * Removes all registered listeners.
   */
  private void removeAllListeners() {
    // Called only from stopWatching, which holds the lock, so a delivery in progress cannot see
    // the list cleared.
    listeners.clear();
  }
}
