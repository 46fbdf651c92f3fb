/*
 * Starts two polling clients on one whiteboard at the local address, each with a listener that
 * prints a fixed line per event, then has the first client create a poll, pausing one second
 * between these steps.
 */
package au.fenlaNor;

import au.fenlaNor.Modules.Polling.PollingEventListener;

import java.util.Map;

public class ProvaOnlyPolling {
	private int port = 60262;
	/**
	 * Field initializers run before the constructor body, so this client is built before any
	 * listener is added.
	 */
	private OnlyPolling pol = new OnlyPolling("127.0.0.1", "tester", "ciccio", port);
	private OnlyPolling pol2;
	public ProvaOnlyPolling() {
		MaiListener lis1 = new MaiListener();
		pol.addListener(lis1);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		pol2 = new OnlyPolling("127.0.0.1", "qwerty", "ciccio", port);
		MaiListener lis2 = new MaiListener();
		pol2.addListener(lis2);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A null timeout leaves endTime at 0 in newPoll, so the poll ends the moment it is
		// created; true allows multiple votes.
		pol.newPoll("asd", true, "ciao come stai?", new String[] {"bene", "male", "na zoza"}, null);
	}
	
	public static void main(String[] args) {
		new ProvaOnlyPolling();
	}
	
	/**
	 * Each method ignores its arguments and only prints a label.
	 */
	private class MaiListener implements PollingEventListener {

		public void pollResultReceived(String question, Map<String, Integer> options, int voters, int votesTaken) {
			System.out.println("ProvaOnlyPolling.ProvaOnlyPolling().new PollingEventListener() {...}.pollResultReceived() 1");
			
		}

		public void pollErrorReceived() {
			System.out.println("ProvaOnlyPolling.ProvaOnlyPolling().new PollingEventListener() {...}.pollErrorReceived() 1");
		}

		public void pollCreatedReceived(boolean multiple, String question, String[] options, String creator) {
			System.out.println("ProvaOnlyPolling.ProvaOnlyPolling().new PollingEventListener() {...}.pollCreatedReceived() 1");
		}
		
	}
	
}
