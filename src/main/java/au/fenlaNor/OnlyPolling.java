package au.fenlaNor;

import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Core.Person;
import au.fenlaNor.Core.Profile;
import au.fenlaNor.Modules.Polling.PollDataPacket;
import au.fenlaNor.Modules.Polling.Polling;
import au.fenlaNor.Modules.Polling.PollingEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Second layer of abstraction on the polling module. Allows the creation of polling events without the need for the guis.
 */
public class OnlyPolling{
	
	/**
	 * Profile of this using client
	 */
	private Profile profile;
	/**
	 * the Polling module
	 */
	private Polling polling;
	/**
	 * List of all the PollingEventListener that have registered to take the event
	 */
	private List<PollingEventListener> listeners;
	/**
	 * Create a new OnlyPolling object connected to the given server and whiteboard
	 * @param serverAddress Address of the server with this whiteboard
	 * @param username username of this user
	 * @param whiteboardName Name of the whiteboard
	 * @param connPort port of the server
	 */
	public OnlyPolling(String serverAddress, String username, String whiteboardName, int connPort){
		listeners = new ArrayList<PollingEventListener>();
		profile = new Profile(username, whiteboardName, serverAddress, connPort);
		polling = profile.getJSCore().createGuilessPoll(this);
	}
	
	/**
	 * Create a new Poll with the passed settings
	 * @param author username of the author
	 * @param multiple true if users can select multiple options
	 * @param question The question of the poll
	 * @param options All the options users can chose from
	 * @param timeout length before poll ends
	 */
	public void newPoll(String author, boolean multiple, String question, String[] options, String timeout) {
		/* set the endTime (until end of poll) depending on a syntax for time 
		 *   100	=	100 sec
		 *   100s	=	100 sec
		 *   100m	=	100 mins
		 *   100h	=	100 hours
		 */
		PollDataPacket pollPkt = new PollDataPacket();
		Vector<String> pollOptions = new Vector<String>();
		int endTime = 0; // default time until end of polling in msec
		if(timeout != null && timeout.length() > 0){
			switch (timeout.charAt(timeout.length() - 1)){
				case 's':	// if the secs
					endTime = Integer.parseInt(timeout.substring(0, timeout.length() - 1));
					endTime = endTime * 1000; // change to seconds 
					break;
				case 'm':	// if the mins
					endTime = Integer.parseInt(timeout.substring(0, timeout.length() - 1));
					endTime = endTime * 1000 * 60; // change to seconds and then to mins
					break;
				case 'h':	// if the hrs
					endTime = Integer.parseInt(timeout.substring(0, timeout.length() - 1));
					endTime = endTime * 1000 * 60 * 60; // change to seconds and then to mins and then to hrs
					break;
				default:
					endTime = Integer.parseInt(timeout) * 1000; // just plain old secs
			}
		}
		pollPkt.setCreator(author); 	// user that created the poll
		pollPkt.setPacketType(PollDataPacket.PACKET_CREATED);
		if (multiple == false) {	// only 1 vote
			
			pollPkt.setVoteType(PollDataPacket.VOTE_SINGLE);
			
		} else {			// multiple vote
			
			pollPkt.setVoteType(PollDataPacket.VOTE_MULTIPLE);
			
		}
		pollPkt.setQuestion(question);
		for(int i = 0; i < options.length; i++) pollOptions.add(options[i]);
		pollPkt.setPollOptions(pollOptions);
		pollPkt.setVoters(1);	// number of users that can answer
		pollPkt.setVotersResponded(0);	// number of users that have responded
		pollPkt.setVotesTaken(0); // no answers yet
		int[] counts = new int[pollOptions.size()];
		for(int i = 0; i < counts.length; i++) counts[i] = 0;
		pollPkt.setVoteCount(counts); // no votes taken yet
		Date createdDate = new Date();
		pollPkt.setCreatedDate(createdDate);
		Date endDate = new Date();
		endDate.setTime(createdDate.getTime() + endTime);
		pollPkt.setEndDate(endDate);

		// the Polling module counts the answers to this poll
		polling.setCreatedPoll(pollPkt);
		
		sendPacket(pollPkt);
	}
	
	
	
	/**
	 * Answer the passed Poll 
	 * @param selectedOptions options selected by the user
	 * @param creator username of the creator of the question being answered
	 */
	public void answerPoll(String[] selectedOptions, String creator){
		PollDataPacket pollPkt = new PollDataPacket();
		Vector<String> vectorSelected = new Vector<String>();
		for(int i = 0; i < selectedOptions.length; i++) vectorSelected.add(selectedOptions[i]);
		pollPkt.setPacketType(PollDataPacket.PACKET_RESPONSE);
		pollPkt.setSelectedOptions(vectorSelected);
		pollPkt.setCreator(creator);
		sendPacket(pollPkt);
	}
	/**
	 * Stops the current poll
	 */
	public void stopPoll(){
		if (polling != null) // null when the server could not be reached
			polling.stopPolling();
	}
	/**
	 * Sends the constructed packet to the other clients
	 * @param pollPkt packet to send
	 */
	private void sendPacket(PollDataPacket pollPkt){
		JSPacket jsPacket = new JSPacket();
		jsPacket.moduleName = Polling.getModuleName();
		jsPacket.modulePacket = pollPkt;
		jsPacket.author = profile.getJSCore().getMe();
		
		if(pollPkt.getPacketType() == PollDataPacket.PACKET_RESPONSE){
			// Destination is the poll creator: pollPkt.getCreator()
			jsPacket.destination = (Person)profile.getJSCore().getSummitInfo().getMembers().get(pollPkt.getCreator());
			profile.getJSCore().sendPacket(jsPacket);	
		} else 
			if(pollPkt.getPacketType() == PollDataPacket.PACKET_CREATED){
				// Destination is everyone
				Person pDest = (Person)profile.getJSCore().getSummitInfo().getMembers().get("server");
				if(pDest == null) System.out.println("ma che sangue della madonna!");
				polling.broadcastPacket(jsPacket);	
			}
		
	}
	/**
	 * returns the Profile of the user using this
	 * @return the Profile of this client
	 */
	public Profile getProfile(){
		return profile;
	}
	
	/*
	 * Starts a client from the command line arguments
	 */
	public static void main(String[] args){
		if (args.length != 4){
			System.out.println("usage:\n  java fenlaNor <server_address> <username> <whiteboard_name> <connection_port>");
		} else {
			new OnlyPolling(args[0], args[1], args[2], Integer.parseInt(args[3]));
		}
	}
	/**
	 * Clean exits polling
	 */
	public void shutdown(){
		profile.getJSCore().disconnect();
	}
	
	/**
	 * Add a PollingEventListener that the event will be sent to
	 * @param listener PollingEventListener to add to the list
	 */
	public void addListener(PollingEventListener listener) {
		if (listener == null) throw new NullPointerException();
		listeners.add(listener);
	}
	
	/**
	 * Remove the chosen PollingEventListener from the list of listeners
	 * @param listener PollingEventListener to remove
	 */
	public void removeListener(PollingEventListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Creates the calls to any listener that has registered with OnlyPolling
	 * @param pollPkt PollDataPacket used to carry the event to the client
	 */
	public void dispatchEvent(PollDataPacket pollPkt) {
		for (PollingEventListener listener : listeners) {
			try {
				switch (pollPkt.packetType) {
				case PollDataPacket.PACKET_CREATED:
					// Packet Type: New poll
					boolean multiple;
					if (pollPkt.getVoteType() == PollDataPacket.VOTE_MULTIPLE) {
						multiple = true;
					} else {
						multiple = false;
					}
					String question = pollPkt.getQuestion();
					
					// The poll options
					Vector<String> opts = pollPkt.getPollOptions();
					String[] options = new String[opts.size()];
					int i = 0;
					for (String string : opts) {
						options[i++] = string;
					}
					
					String creator = pollPkt.getCreator();
					listener.pollCreatedReceived(multiple, question, options, creator);
					break;
					
				case PollDataPacket.PACKET_RESULT:
					// Packet Type: Result of a poll
					question = pollPkt.getQuestion();
					
					// The poll options
					opts = pollPkt.getPollOptions();
					
					// Get vote count for each option
					int[] voteCount = pollPkt.getVoteCount();
					
					Map<String, Integer> result = new HashMap<String, Integer>();
					
					for (i = 0; i < opts.size(); i++) {
						result.put(opts.elementAt(i), voteCount[i]);
					}
					
					int voters = pollPkt.getVoters();
					
					int votesTaken = pollPkt.getVotesTaken();
					
					listener.pollResultReceived(question, result, voters, votesTaken);
					break;
				case PollDataPacket.PACKET_ERROR:
					// Packet Type: Error
					listener.pollErrorReceived();
					break;
				}
			} catch (Exception e) {
				// Just in case anything stupid happens
				System.err.println(e);
			}
		}
	}

	public static enum EventType {
		PACKET_CREATED,
		PACKET_RESULT,
		PACKET_ERROR
	}
}
