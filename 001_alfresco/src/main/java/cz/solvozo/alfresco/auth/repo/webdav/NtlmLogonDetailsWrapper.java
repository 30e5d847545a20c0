/*
 * Pairs one NTLMLogonDetails with a lifetime and a timestamp of its creation or last prolongate
 * call. The entry counts as expired once more than the lifetime has passed since that timestamp,
 * and prolongate restarts the count.
 */
package cz.solvozo.alfresco.auth.repo.webdav;

import com.coremedia.iso.Hex;

import java.util.Date;

import org.alfresco.jlan.server.auth.ntlm.NTLMLogonDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtlmLogonDetailsWrapper {

	private final static Logger log = LoggerFactory.getLogger(NtlmLogonDetailsWrapper.class);

	private NTLMLogonDetails ntlmLogonDetails;
	private int duration;
	private long ts;

	public NtlmLogonDetailsWrapper(NTLMLogonDetails ntlmLogonDetails, int duration) {
		if (ntlmLogonDetails == null) {
			throw new IllegalArgumentException("Logon details cannot be null");
		}
		this.ntlmLogonDetails = ntlmLogonDetails;
		// Stored in milliseconds: a duration of 300 becomes 300000.
		this.duration = duration*1000;
		this.ts = new Date().getTime();
	}

	public boolean isExpired() {
		long now = new Date().getTime();
		// Strictly greater, so at exactly 300000 ms after the timestamp a 300-second entry is
		// still valid.
		return now - ts > duration;
	}

	public void prolongate() {
		ts = new Date().getTime();
		if (log.isTraceEnabled()) {
            log.trace("details has been prolongated (details={})", this);
        }
	}

	public NTLMLogonDetails getLogonDetails() {
		return ntlmLogonDetails;
	}

	/**
	 * Returns "n/a" for a missing challenge key, so toString and log lines still format.
	 */
	public static String getChallengeKey(NTLMLogonDetails logonDetails) {
		byte[] challenge = logonDetails.getChallengeKey();
		if (challenge == null) {
			return "n/a";
		} else {
			return Hex.encodeHex(challenge);
		}
	}

	@Override
	public String toString() {
		if (ntlmLogonDetails == null) {
			return "n/a";
		} else {
			return String.format("%1$s|%2$s|%3$s, challenge=%4$s, ts=%5$s, expired=%6$s", ntlmLogonDetails.getDomain(),
					ntlmLogonDetails.getUserName(),
					ntlmLogonDetails.getWorkstation(), getChallengeKey(ntlmLogonDetails), ts, isExpired());
		}
	}
}
