package fr.zallavel.glips.apis.eclipse;

import java.net.PasswordAuthentication;
import java.util.HashMap;

/**
 * This class withholds the authentication data for a specific thread.
 */
public class AuthenticatorReply {
	
	
	private static final boolean DEBUG = false;
	private PasswordAuthentication current_reply = null;
	private HashMap<String, PasswordAuthentication> replies = new HashMap<String, PasswordAuthentication>();
	/**
	 * 1000 * 30 = 30000 ms; the cache lasts 30 s after the last setReply.
	 */
	private static final long CACHE_DURATION = 1000 * 30; // 30 secondes de mise en cache pour les paramètres de connexion
	private long clean_after = System.currentTimeMillis() + CACHE_DURATION;
	
	
	/**
	 * Obtain the current thread name & id.
	 */
	private String getCurrentThreadString() {
		// The key is the thread name followed directly by its id, e.g. "main" and 1 give "main1".
		return new StringBuilder(Thread.currentThread().getName()).append(Thread.currentThread().getId()).toString();
	}

	/**
	 * Do we need to ask the user about connection parameters for the current thread. 
	 */
	protected boolean askUser() {

		boolean ask = true;
		String current = getCurrentThreadString();

		// Asks only when this thread already read a reply through getReply and either that reply
		// still equals the current one, or it was null and a reply has since been set. A thread
		// with no entry is never asked.
		if (replies.containsKey(current)) {
			PasswordAuthentication last_reply = replies.get(current);
			// rappel. Est-ce que le reply qu'on a cache est nul ?
			if (last_reply != null) {
				if (last_reply.equals(current_reply)) {
					// Pas de changement
				} else {
					ask = false;
				}
			} else {
				// Il n'y a pas encore de reponse, il faut voir s'il y en a une maintenant
				// que le user a eu le temps de repondre.
				if (current_reply == null) {
					ask = false;
				}
			}
		} else {
			ask = false;
		}

		// Once the cache expires, all per-thread entries are dropped and asking is forced,
		// whatever was decided above.
		if (System.currentTimeMillis() > clean_after) {
			replies = new HashMap<String, PasswordAuthentication>();
			ask = true;
		}
		return ask;
	}

	protected PasswordAuthentication getReply() {
		// Records what this thread was given, which askUser compares against later.
		replies.put(getCurrentThreadString(), current_reply);
		return current_reply;
	}

	protected void setReply(PasswordAuthentication reply) {
		// Each new reply pushes the expiry 30 s past now.
		clean_after = System.currentTimeMillis() + CACHE_DURATION;
		this.current_reply = reply;
	}

}
