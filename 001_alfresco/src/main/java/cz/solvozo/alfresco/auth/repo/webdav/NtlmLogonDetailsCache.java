/*
 * Keeps NTLM logon details in memory, keyed by the hex form of each challenge key and wrapped with
 * an expiry timestamp. Subclasses supply the per-entry check; the public getWebCredentials tries
 * each unexpired entry in turn, drops expired ones along the way, and on the first match renews
 * that entry and returns its credentials. A java.util.Timer started by the constructor sweeps
 * expired entries periodically and rebuilds itself when the sweep period changes. Every method
 * that touches the map is synchronized on the instance, so the timer thread and request threads
 * share it under one lock.
 */
package cz.solvozo.alfresco.auth.repo.webdav;

import com.coremedia.iso.Hex;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.alfresco.jlan.server.auth.ntlm.NTLMLogonDetails;
import org.alfresco.jlan.server.auth.ntlm.Type3NTLMMessage;
import org.alfresco.repo.web.auth.WebCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NtlmLogonDetailsCache {

	private final static Logger log = LoggerFactory.getLogger(NtlmLogonDetailsCache.class);

	/**
	 * Sweep period in seconds; a change is picked up by the running task, not applied directly.
	 */
	private int taskExpirationPeriod;
	/**
	 * Lifetime in seconds given to each new wrapper.
	 */
	private int hashWrapperDuration;

	/**
	 * A second add with the same challenge replaces the earlier entry.
	 */
	private Map<String, NtlmLogonDetailsWrapper> ntlmLogonDetailsMap = new HashMap<String, NtlmLogonDetailsWrapper>();

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Starts the timer at once, so the first sweep runs immediately; new Timer() runs a non-daemon
	 * thread that keeps going until dispose cancels it.
	 */
	public NtlmLogonDetailsCache(int taskExpirationPeriod, int hashWrapperDuration) {
		setHashWrapperDuration(hashWrapperDuration);
		setTaskExpirationPeriod(taskExpirationPeriod);
		rescheduleRemoveTask();
	}

	/**
	 * Affects only wrappers added afterwards; cached ones keep the lifetime they were created
	 * with.
	 */
	public void setHashWrapperDuration(int hashWrapperDuration) {
		this.hashWrapperDuration = hashWrapperDuration;
	}

	public synchronized void addNtlmDetails(NTLMLogonDetails ntlmLogonDetails) {
		NtlmLogonDetailsWrapper wrapper = new NtlmLogonDetailsWrapper(ntlmLogonDetails, hashWrapperDuration);
		String challenge = Hex.encodeHex(ntlmLogonDetails.getChallengeKey());
		ntlmLogonDetailsMap.put(challenge, wrapper);
		if (log.isTraceEnabled()) {
			log.trace("NTLM-Details-Store: new details has been added into cache (details={})", wrapper);
		}
	}

	/**
	 * Takes effect at the next sweep, which compares this value with the one captured when its
	 * task was scheduled. Example: changing 60 to 30 is seen up to 60 seconds later, and only then
	 * is a timer with a 30-second period created.
	 */
	public void setTaskExpirationPeriod(int taskExpirationPeriod) {
		this.taskExpirationPeriod = taskExpirationPeriod;
	}

	/**
	 * Returns the entry count left after the sweep, which the timer task only logs.
	 */
	public synchronized int removeExpiredNtlmLogonDetails() {
		int removeCnt = 0;
		for (Iterator<Map.Entry<String,NtlmLogonDetailsWrapper>> iterator = ntlmLogonDetailsMap.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, NtlmLogonDetailsWrapper> entry = iterator.next();
			NtlmLogonDetailsWrapper wrapper = entry.getValue();
			if (wrapper.isExpired()) {
				iterator.remove();
				removeCnt++;
				if (log.isTraceEnabled()) {
					log.trace("NTLM-Details-Store: details has been expired -> removed (details={})", wrapper);
				}
			}
		}
		if (removeCnt > 0 && log.isTraceEnabled()) {
			log.trace("NTLM-Details-Store: {} details has been removed", removeCnt);
		}
		return ntlmLogonDetailsMap.size();
	}

	/**
	 * HashMap iteration order is unspecified, so if several cached details would match, which one
	 * answers is not defined.
	 */
	public synchronized WebCredentials getWebCredentials(Type3NTLMMessage type3Msg, String md4hash) {
		for (Iterator<Map.Entry<String,NtlmLogonDetailsWrapper>> iterator = ntlmLogonDetailsMap.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, NtlmLogonDetailsWrapper> entry = iterator.next();
			NtlmLogonDetailsWrapper wrapper = entry.getValue();
			if (wrapper.isExpired()) {
				iterator.remove();
				if (log.isTraceEnabled()) {
					log.trace("NTLM-Details-Store: removed expired details (details={})", wrapper);
				}
			} else {
				WebCredentials webCredentials = getWebCredentials(type3Msg, md4hash, wrapper.getLogonDetails());
				if (webCredentials != null) {
					if (log.isDebugEnabled()) {
						log.debug("NTLM-Details-Store: user has been successfully authenticated (details={})", wrapper);
					}
					// A successful match resets that entry's expiry clock.
					wrapper.prolongate();
					return webCredentials;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing but log when the challenge is not cached.
	 */
	public synchronized void prolongate(NTLMLogonDetails ntlmLogonDetails) {
		String challenge = Hex.encodeHex(ntlmLogonDetails.getChallengeKey());
		NtlmLogonDetailsWrapper wrapper = ntlmLogonDetailsMap.get(challenge);
		if (wrapper != null) {
			wrapper.prolongate();
		} else if (log.isTraceEnabled()) {
			log.trace("cannot prolongate NTLM logon detail - no wrapper found in cache (challenge={})", challenge);
		}
	}

	/**
	 * The caller treats a null result as no match and moves on to the next cached entry.
	 */
	public abstract WebCredentials getWebCredentials(Type3NTLMMessage type3Msg, String md4hash, NTLMLogonDetails logonDetails);

	/**
	 * Stops the expiration task for good, when the cache is no longer used.
	 */
	public synchronized void dispose() {
		// The cached entries stay in place; afterwards only getWebCredentials still removes
		// expired ones.
		timer.cancel();
		log.trace("NTLM-Details-Store: timer canceled");
	}

	/**
	 * Runs from the constructor and, when the period has changed, from inside the timer task on
	 * the timer's own thread.
	 */
	private void rescheduleRemoveTask() {

		if (log.isTraceEnabled()) {
			log.trace("NTLM-Details-Store: creating new timer task (period={})", taskExpirationPeriod);
		}

		if (timer != null) {
			// Cancelling from within a running task lets that run finish as its timer's last.
			timer.cancel();
			log.trace("NTLM-Details-Store: timer canceled");
		}

		timer = new Timer();
		log.trace("NTLM-Details-Store: new timer created");

		if (timerTask != null) {
			timerTask.cancel();
			log.trace("NTLM-Details-Store: timerTask canceled");
		}
		// Captured so the task can notice a later change to taskExpirationPeriod.
		final int period = taskExpirationPeriod;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// set thread name
				Thread.currentThread().setName("NTLM-logon-details-cache-remove-task");
				if (log.isTraceEnabled()) {
					log.trace("NTLM-Details-Store: Remove expired details task scheduled...");
				}
				int remains = removeExpiredNtlmLogonDetails();
				if (log.isTraceEnabled()) {
					log.trace("NTLM-Details-Store: Remove expired details task done (remaining={})", remains);
				}
				// check for new period is set
				if (period != taskExpirationPeriod) {
					rescheduleRemoveTask();
				}
			}
		};
		// Runs now and then every taskExpirationPeriod*1000 ms; Timer.schedule throws
		// IllegalArgumentException for a period of zero or less.
		timer.schedule(timerTask, new Date(), taskExpirationPeriod*1000);
		log.trace("NTLM-Details-Store: timerTask has been scheduled and started (period={})", taskExpirationPeriod);
	}
}
