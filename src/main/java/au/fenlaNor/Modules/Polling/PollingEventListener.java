/*
 * Declares the callbacks a listener implements to learn of a new poll, its final tally, or a
 * polling error.
 */
package au.fenlaNor.Modules.Polling;

import java.util.Map;

public interface PollingEventListener {
	public void pollCreatedReceived(boolean voteType, String theQuestion, String[] possAnswers, String creator);
	public void pollResultReceived(String theQuestion, Map<String,Integer> result, int votersResponded, int votesTaken);
	public void pollErrorReceived();
}
