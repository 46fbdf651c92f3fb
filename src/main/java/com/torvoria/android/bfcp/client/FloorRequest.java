package com.torvoria.android.bfcp.client;

/** FloorRequest class.
  * This class describes a FloorRequest.
  */
public class FloorRequest {
	/**
	 * Request status codes run from 1 to 7. getStringStatus names exactly these and returns null
	 * for any other value.
	 */
	public static final short PENDING = 1;
	public static final short ACCEPTED = 2;
	public static final short GRANTED = 3;
	public static final short DENIED = 4;
	public static final short CANCELLED = 5;
	public static final short RELEASED = 6;
	public static final short REVOKED = 7;

	/** Floor Request ID. */
	private int floorRequestID;
	/** Floor IDs. */
	private int[] floorIDs;
	/** Status of the floor request. */
	private short status;
	/** Queue position of the requester. */
	private short queue;
	/** Beneficiary of the floor request. */
	private int beneficiaryID;
	/** User who generated the floor request. */
	private int requestedByID;
	/** Priority of the floor request. */
	private int priority;
	
	/** Class constructor.
	  * @param requestID Floor request ID.
	  * @param floorIds Array of requested floor IDs.
	  * @param st Status of the request.
	  * @param qu Position in the floor usage queue.
	  * @param beneficiary User ID of the beneficiary of the request.
	  * @param requestedBy User ID of the initiator of the request.
	  * @param prior Priority of the request.
	  */
	public FloorRequest(int requestID, int[] floorIds, short st, short qu, int beneficiary, int requestedBy, int prior) {
		this.floorRequestID = requestID;
		// The floor IDs are copied, so later changes to the caller's array do not reach this
		// request. A null array throws NullPointerException.
		this.floorIDs = new int[floorIds.length];
		for(int i=0; i<(floorIDs.length); i++) {
			this.floorIDs[i] = floorIds[i];
		}
		this.status = st;
		this.queue = qu;
		this.beneficiaryID = beneficiary;
		this.requestedByID = requestedBy;
		this.priority = prior;
	}
	
	/** Class constructor.
	  * @param requestID Floor request ID.
	  * @param floorId Requested floor ID.
	  * @param st Status of the request.
	  * @param qu Position in the floor usage queue.
	  * @param beneficiary User ID of the beneficiary of the request.
	  * @param requestedBy User ID of the initiator of the request.
	  * @param prior Priority of the request.
	  */
	public FloorRequest(int requestID, int floorId, short st, short qu, int beneficiary, int requestedBy, int prior) {
		this.floorRequestID = requestID;
		// A single floor is still stored as a one-element array, so getFloors behaves the same for
		// both constructors.
		this.floorIDs = new int[1];
		this.floorIDs[0] = floorId;
		this.status = st;
		this.queue = qu;
		this.beneficiaryID = beneficiary;
		this.requestedByID = requestedBy;
		this.priority = prior;
	}

	/** Returns the Floor Request ID.
	  * @returns The Floor Request ID.
	  */
	public int getFloorRequestID() {
		return this.floorRequestID;
	}
	
	/** Returns the Floor IDs.
	  * @returns The Floor IDs.
	  */
	public int[] getFloors() {
		// Returns the stored array itself, not a copy, so writing into it changes this request.
		return this.floorIDs;
	}

	/** Returns the position in the floors usage queue.
	  * @returns The queue position.
	  */
	public short getQueuePosition() {
		return this.queue;
	}

	/** Returns the beneficiary user ID.
	  * @returns The user ID of the beneficiary.
	  */
	public int getBeneficiaryID() {
		return this.beneficiaryID;
	}

	/** Returns the requester user ID.
	  * @returns The user ID of the requester.
	  */
	public int getRequestedByID() {
		return this.requestedByID;
	}
	
	/** Returns the request status.
	  * @returns The request status.
	  */
	public short getStatus() {
		return this.status;
	}
	
	/** Returns the request priority.
	  * @returns The request priority.
	  */
	public int getPriority() {
		return this.priority;
	}
	
	/** Sets the request status.
	  * @param st Status to set.
	  */
	public void setStatus(short st) {
		this.status = st;
	}
	
	/** Sets the floor queue position.
	  * @param qu Queue position to set.
	  */
	public void setQueuePosition(short qu) {
		this.queue = qu;
	}

	/** Sets the beneficiary user ID.
	  * @param beneficiary User ID to set.
	  */
	public void setBeneficiaryID(int beneficiary) {
		this.beneficiaryID = beneficiary;
	}

	/** Sets the requester user ID.
	  * @param requestedBy User ID to set.
	  */
	public void setRequestedByID(int requestedBy) {
		this.requestedByID = requestedBy;
	}

	/** Sets the floor IDs.
	  * @param fl Floor IDs to set.
	  */
	public void setFloors(int[] fl) {
		// Copies the given IDs as the constructor does. A null array throws NullPointerException.
		this.floorIDs = new int[fl.length];
		for(int i=0; i<fl.length; i++) {
			this.floorIDs[i] = fl[i];
		}
	}

	/** Sets the floor ID.
	  * @param fl Floor ID to set.
	  */
	public void setFloor(int fl) {
		// Replaces any previous floors with a one-element array.
		this.floorIDs = new int[1];
		this.floorIDs[0] = fl;
	}
	
	/** Offers a string representation of the status.
	  * @param status Status code to describe.
	  * @returns The name of the status, or null if it is unknown.
	  */
	public String getStringStatus(int status) {
		// Describes the status passed in, not this request's own status. The short constants widen
		// to int, so a getStatus() result can be passed directly. Every branch below overwrites
		// this initial value.
		String ret ="";
		
		switch(status) {
			case PENDING:
				ret = "PENDING";
				break;
          case ACCEPTED:
        	  ret = "ACCEPTED";
        	  break;
          case GRANTED:
        	  ret = "GRANTED";
        	  break;
          case DENIED:
        	  ret = "DENIED";
        	  break;
          case CANCELLED:
        	  ret = "CANCELLED";
        	  break;
          case RELEASED:
        	  ret = "RELEASED";
        	  break;
          case REVOKED:
        	  ret = "REVOKED";
        	  break;
        	  default:
        		  ret = null;
        		  break;
        		
        }
		
		return ret;
	}
}
