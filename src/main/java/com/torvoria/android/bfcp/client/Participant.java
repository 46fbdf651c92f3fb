package com.torvoria.android.bfcp.client;

/** Participant class.
  * This class describes a BFCP participant.
  */
public class Participant {
	/** User Id of the participant. */
	private int userId;
	/** URI of the participant. */
	private String userUri;
	/** Display name of the participant. */
	private String userDisplayName;
	/** FloorRequests associated with the participant. */
	private FloorRequest[] transactions;
	

	/** Class constructor.
	  * @param id User ID.
	  * @param uri User URI.
	  * @param displayName Display Name.
	  */
	public Participant(int id, String uri, String displayName) {
		// This form leaves transactions null, so getTransactions returns null until a request is
		// set.
		this.userId = id;
		this.userUri = uri;
		this.userDisplayName = displayName;
	}
	
	/** Class constructor.
	  * @param id User ID.
	  * @param uri User URI.
	  * @param displayName Display Name.
	  * @param request FloorRequest.
	  */
	public Participant(int id, String uri, String displayName, FloorRequest request) {
		this(id, uri, displayName);
		// The single request is wrapped in a one-element array.
		this.transactions = new FloorRequest[1];
		this.transactions[0] = request;
	}
	
	/** Class constructor.
	  * @param id User ID.
	  * @param uri User URI.
	  * @param displayName Display Name.
	  * @param request Array of FloorRequest.
	  */
	public Participant(int id, String uri, String displayName, FloorRequest[] request) {
		this(id, uri, displayName);
		
		// Copies the array but not the requests, so the FloorRequest objects stay shared with the
		// caller. A null array throws NullPointerException.
		this.transactions = new FloorRequest[request.length];
		for (int i = 0; i < request.length; i++) {
			this.transactions[i] = request[i];
		}
	}
	
	/** Sets the FloorRequest associated to the participant.
	  * @param request FloorRequest to associate to the participant.
	  */
	public void setTransaction(FloorRequest request) {
		this.transactions = new FloorRequest[1];
		this.transactions[0] = request;
	}

	/** Sets the FloorRequests associated to the participant.
	  * @param request Floor Requests to associate to the participant.
	  */
	public void setTransactions(FloorRequest[] request) {
		// Unlike the array constructor, this keeps the caller's array itself, so later changes to
		// it show through here. A null array is stored as given.
		this.transactions = request;
	}

	/** Returns the participant user ID.
	  * @returns The user ID of the participant.
	  */
	public int getUserId() {
		return this.userId;
	}
	
	/** Returns the participant user URI.
	  * @returns The user URI of the participant.
	  */
	public String getUserUri() {
		return this.userUri;
	}
	
	/** Returns the participant display name.
	  * @returns The display name of the participant.
	  */
	public String getUserDisplayName() {
		return this.userDisplayName;
	}
	
	/** Returns the floor requests associated with the participant.
	  * @returns The array of floor requests associated with the participant.
	  */
	public FloorRequest[] getTransactions() {
		// Returns the stored array itself, which may be null.
		return this.transactions;
	}
}
