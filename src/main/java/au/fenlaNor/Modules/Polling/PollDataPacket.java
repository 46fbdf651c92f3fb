package au.fenlaNor.Modules.Polling;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * This class is reponsible for carrying all the packet data for
 * Polling type operations
 */

public class PollDataPacket implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	// Possible packet types
	public static final int PACKET_CREATED = 0;
	public static final int PACKET_RESPONSE = 1;
	public static final int PACKET_RESULT = 2;
	public static final int PACKET_ERROR = 3;
	public static final int PACKET_STOP = 4;

	// Possible voting options
	public static final int VOTE_SINGLE = 0;
	public static final int VOTE_MULTIPLE = 1;

	// Stores the person who created the poll
	String creator = null;

	// Type of packet
	public int packetType = PACKET_CREATED;

	// Store the vote type
	int voteType = VOTE_SINGLE;

	// The question stored in the packet
	String question = "";

	// Stores the possible poll options
	Vector pollOptions = new Vector();

	// Number of voters for this poll
	int voters = 0;

	// The number of voters who have responded
	int votersResponded = 0;
	
	// The number of votes taken
	int votesTaken = 0;
	
	// Array to store the vote count for each possible answer
	int[] voteCount = null;

	// Stores the options selected, for the case when this packet is
	// a response
	Vector selectedOptions = new Vector();

	// Holds the date this poll was created
	Date createdDate = null;

	// Holds the end date/time for the poll
	Date endDate = null;
	
	//return a copy ready for use
	public Object clone(){
		PollDataPacket aPkt = new PollDataPacket();
		
		if (creator != null) aPkt.setCreator(creator);
		aPkt.setPacketType(packetType);
		aPkt.setVoteType(voteType);
		aPkt.setQuestion(question);
		aPkt.setPollOptions(pollOptions);
		aPkt.setVoters(voters);
		aPkt.setVotersResponded(votersResponded);
		aPkt.setVotesTaken(votesTaken);
		if (voteCount != null) aPkt.setVoteCount(voteCount);
		aPkt.setSelectedOptions(selectedOptions);
		if (createdDate != null) aPkt.setCreatedDate(createdDate);
		if (endDate != null) aPkt.setEndDate(endDate);

		return aPkt;
	}

	// sets the name of the person who created the poll
	public void setCreator(String aPerson){
		creator = new String(aPerson);
	}
	
	//returns the name of the person who created it
	public String getCreator(){
		return creator;
	}
	
	// sets the type of packet
	public void setPacketType(int type){
		packetType = type;
	}

	// gets the type of packet
	public int getPacketType(){
		return packetType;
	}
	
	// sets the vote type
	public void setVoteType(int type){
		voteType = type;
	}

	// returns the vote type
	public int getVoteType(){
		return voteType;
	}
	
	// sets the question
	public void setQuestion(String aQuestion){
		question = new String(aQuestion);
	}

	// returns the question
	public String getQuestion(){
		return question;
	}
	
	// sets the poll options
	public void setPollOptions(Vector options){
		pollOptions = new Vector(options);
	}

	// returns the poll options
	public Vector getPollOptions(){
		return pollOptions;
	}
	
	// sets the number of voters
	public void setVoters(int numVoters){
		voters = numVoters;
	}

	// returns the number of voters
	public int getVoters(){
		return voters;
	}
	
	// sets the number of voters who have responded
	public void setVotersResponded(int number){
		votersResponded = number;
	}

	// returns the number of voters who have responded
	public int getVotersResponded(){
		return votersResponded;
	}
	
	// sets the number of votes taken
	public void setVotesTaken(int votesin){
		votesTaken = votesin;
	}

	// returns the number of votes taken
	public int getVotesTaken(){
		return votesTaken;
	}

	// sets the vote count as a copy of the given array
	public void setVoteCount(int[] votes){
		voteCount = new int[votes.length];
		for(int i = 0; i < votes.length; i++)
			voteCount[i] = votes[i];
	}

	// returns the vote count
	public int[] getVoteCount(){
		return voteCount;
	}
	
	// sets the selected options
	public void setSelectedOptions(Vector options){
		selectedOptions = new Vector(options);
	}

	// returns the selected options
	public Vector getSelectedOptions(){
		return selectedOptions;
	}
	
	// sets the date/time the poll was created
	public void setCreatedDate(Date aDate){
		createdDate = (Date) aDate.clone();
	}
	
	// returns the created date
	public Date getCreatedDate(){
		return createdDate;
	}
	
	// sets the end date for the poll
	public void setEndDate(Date aDate){
		endDate = (Date) aDate.clone();
	}
	
	// returns the end date for the poll
	public Date getEndDate(){
		return endDate;
	}
}
