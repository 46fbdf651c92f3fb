package au.fenlaNor.Modules.Polling;

import au.fenlaNor.Core.JSCore;
import au.fenlaNor.Core.JSModule;
import au.fenlaNor.Core.JSPacket;
import au.fenlaNor.Core.SummitInfo;

import java.util.Vector;

public class Polling extends JSModule {
	// Holds a reference to the created poll data
	PollDataPacket createdPollData = null;
	
	// Holds the responses from the polling module
	Vector pollResponses = new Vector();
	
	// Indicates when the run method should quit
	boolean doQuit = false;
	
//	 constructor
	public Polling(JSCore aCore){
		super(aCore);
	}
	
	// returns the name of this module
	public static String getModuleName(){
		return "Polling";
	}
	
	@Override
	public void receivePacket(JSPacket jsPacket) {
		if (jsPacket.modulePacket instanceof PollDataPacket) { // This is a module Packet destined for us
			PollDataPacket aPacket = (PollDataPacket) jsPacket.modulePacket;
			// First determine the type of this packet
			if (aPacket.getPacketType() == PollDataPacket.PACKET_CREATED){
				System.out.println("Poll packet of type PACKET_CREATED received");
				// Get a copy of the packet
				PollDataPacket copyPacket = (PollDataPacket) aPacket.clone();
				// Dispatch the data
				jscCore.getOnlyPolling().dispatchEvent(copyPacket);
			}
			else if (aPacket.getPacketType() == PollDataPacket.PACKET_RESULT) {
				System.out.println("Poll packet of type PACKET_RESULT received");
				// Get a copy of the packet
				PollDataPacket copyPacket = (PollDataPacket) aPacket.clone();
				// Dispatch the data
				jscCore.getOnlyPolling().dispatchEvent(copyPacket);
			}
			else if (aPacket.getPacketType() == PollDataPacket.PACKET_RESPONSE) {
				System.out.println("Poll packet of type PACKET_RESPONSE received");
				// If the packet is destined for us
				if (createdPollData != null && aPacket.getCreator().equals(jscCore.getMe().getUsername())){
					// Update the amount of people who have responded in the original data
					createdPollData.setVotersResponded(createdPollData.getVotersResponded() + 1);
					// Update the vote count array of the original data, firstly, get the list of
					// selected options from the given packet
					Object[] selected = aPacket.getSelectedOptions().toArray();
					for (int i = 0; i < selected.length; i++){
						// Get the string value
						String aStr = (String) selected[i];
						// Find the index of that string in the vector for the original packet
						int index = createdPollData.getPollOptions().indexOf(aStr);
						if (index == -1) { // Report an error and skip the unknown option
							System.err.println("Ouch.. this shouldn't have occurred!! Polling Error!");
							continue;
						}
						// Increment the amount of votes taken
						createdPollData.setVotesTaken(createdPollData.getVotesTaken() + 1);
						// Increment the corresponding number in the vote count array
						int [] counts = createdPollData.getVoteCount();
						counts[index]++;
						createdPollData.setVoteCount(counts);
					}
					// Check if everyone has responded, if so, deploy the packet
					if (createdPollData != null && (createdPollData.getVotersResponded() >= createdPollData.getVoters())){
						// Set the packet type
						createdPollData.setPacketType(PollDataPacket.PACKET_RESULT);
						// Get a copy of the packet
						PollDataPacket copyPacket = (PollDataPacket) createdPollData.clone();
						// Create a new direct JSPacket
						JSPacket jsPkt = new JSPacket();
						// Fill in module name
						jsPkt.moduleName = getModuleName();
						// Fill in the Module Packet
						jsPkt.modulePacket = copyPacket;
						// Fill in the author
						jsPkt.author = jscCore.getMe();
						// Send the packet
						broadcastPacket(jsPkt);
						// Clean up for next poll (if any now or in the future)
						cleanup();
					}
				}
			}
			else if (aPacket.getPacketType() == PollDataPacket.PACKET_ERROR) {
				// Dispatch the error to the JSCorePollingEvent listener
				jscCore.getOnlyPolling().dispatchEvent((PollDataPacket) aPacket.clone());
			}
			else if (aPacket.getPacketType() == PollDataPacket.PACKET_STOP) {
				// Our poll was stopped: count no more responses to it
				if (createdPollData != null && jscCore.getMe().getUsername().equals(aPacket.getCreator()))
					cleanup();
			}
		} else // Received an invalid packet for this module
			System.err.println("Received an invalid packet in the polling module!");
		
	}

	@Override
	public void updateSummitInfo(SummitInfo newSumInfo) {
	}
	
	@Override
	public void run() {
		while (!doQuit){
			// Simply sleep for 100 ms then carry on running.. this ensures this module will finish
			try {
				sleep(100);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}
	
	public void shutdown(){
		doQuit = true;
	}
	
	// Method to reset ourself ready for next poll (if any)
	public void cleanup(){
		// Clear out our reference to the orignally created poll data
		createdPollData = null;
	}
	
	// Hold on to the poll data we created, to count the responses to it
	public void setCreatedPoll(PollDataPacket aPkt){
		createdPollData = aPkt;
	}
	
	// Expose the poll data we created and hold on to while collecting responses
	public PollDataPacket getCreatedPoll(){
		return createdPollData;
	}
	
	// Exposes the core reference
	public JSCore getCoreRef() {
		return jscCore;
	}
	
	public void stopPolling(){		
		// Prepare the packet we wish to send out
		PollDataPacket stopPollingPkt = new PollDataPacket();
		
		// Set the type
		stopPollingPkt.setPacketType(PollDataPacket.PACKET_STOP);
		// Set whose poll stops
		stopPollingPkt.setCreator(jscCore.getMe().getUsername());
		
		JSPacket stopPkt = new JSPacket();
		// Fill in module name
		stopPkt.moduleName = getModuleName();
		// Fill in the Module Packet
		stopPkt.modulePacket = stopPollingPkt;
		// Fill in the author
		stopPkt.author = jscCore.getMe();
		// Send the packet
		broadcastPacket(stopPkt);
	}
	
}
