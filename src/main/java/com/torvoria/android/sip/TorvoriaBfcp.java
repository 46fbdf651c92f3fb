/*
 * Runs a BFCP floor-control session for one user in one conference, using the controller, info
 * map, UI manager and context held as static fields on Receiver. connect creates the controller,
 * registers this object with the dispatcher and sends a Hello; gotHello then reads the floor ids
 * from Receiver.bfcpInfo and asks the server for floor info. gotFloorStatus handles the replies:
 * it records each status change for our own requests, stores the request ids back into bfcpInfo,
 * calls the audio handler and shows a message. bfcpStartStopAudio uses the recorded audio status
 * to request or release the audio floor, and destroy resets the state and disconnects. connect
 * must run before any callback, because the callbacks use the TorvoriaAudioVideo it stores.
 */
package com.torvoria.android.sip;

import com.torvoria.android.R;
import com.torvoria.android.bfcp.client.BFCPChairRequestInfo;
import com.torvoria.android.bfcp.client.BFCPControlCenter;
import com.torvoria.android.bfcp.client.BFCPDispatcher;
import com.torvoria.android.bfcp.client.BFCPError;
import com.torvoria.android.bfcp.client.BFCPFloorRequestInfo;
import com.torvoria.android.bfcp.client.BFCPListener;
import com.torvoria.android.bfcp.client.FloorInfo;
import com.torvoria.android.bfcp.client.FloorRequest;
import com.torvoria.android.bfcp.client.exceptions.NegativeIDException;
import com.torvoria.android.helper.Logger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;

/**
 * The class responsible for BFCP messages
 */
public class TorvoriaBfcp implements BFCPListener {
	
	/**
	 * BFCP server port used by connect; the host comes from Receiver.serverIpAddr.
	 */
	private int port = 0;
	private long confId = 0;
	private int userId = 0;
	/**
	 * Last FloorRequest status seen for our audio request, with 0 meaning none yet;
	 * bfcpStartStopAudio reads it to choose between request and release, and destroy sets it back
	 * to 0.
	 */
	private int bfcpAudioStatus=0;
	private int bfcpVideoStatus=0;
	/**
	 * Makes sure only the first Hello reply sets up the floors; later Hellos are ignored until
	 * destroy clears the flag.
	 */
	private boolean gotHello = false;
	/**
	 * Stay -1 until gotHello parses them from bfcpInfo; gotFloorStatus compares each reported
	 * floor id against them to tell audio from video.
	 */
	private int audioFloorid = -1, videoFloorid = -1;
	/**
	 * Set by connect; gotHello and gotFloorStatus call muteMediaApplication on it, so it must be
	 * set before a Hello reply arrives.
	 */
	private TorvoriaAudioVideo av = null;
	
	/**
	 * Constructor of the class: sets values useful for BFCP
	 * @param port
	 * @param userId
	 * @param confId
	 */
	public TorvoriaBfcp(int port, int userId, long confId) {
		this.port = port;
		this.userId = userId;
		this.confId = confId;
	}
	
	/**
	 * Connect to the BFCP session
	 * @param av 
	 */
	public void connect(TorvoriaAudioVideo av) {
		this.av = av;
		// The controller lives in a static field on Receiver, so a new connect replaces any
		// earlier one. The listener is added before the Hello is sent, so the reply reaches
		// gotHello. A failed connect drops both, so no session is reported.
		Receiver.bfcpCtrl = new BFCPControlCenter(userId, confId);
		BFCPDispatcher.addListener(this);
    	try {
    		// Now we can connect... 
			Receiver.bfcpCtrl.connect(Receiver.serverIpAddr, port);
			// ... and send a Hello
			Receiver.bfcpCtrl.helloServer();
		} catch (KeyManagementException e) {
			e.printStackTrace();
			BFCPDispatcher.removeListener(this);
			Receiver.bfcpCtrl = null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			BFCPDispatcher.removeListener(this);
			Receiver.bfcpCtrl = null;
		} catch (IOException e) {
			e.printStackTrace();
			BFCPDispatcher.removeListener(this);
			Receiver.bfcpCtrl = null;
		}
	}
	
	/**
	 * Close the BFCP session
	 */
	public void destroy() {
		// Resetting the statuses means the next session's first bfcpStartStopAudio sends a request
		// rather than a release.
		this.bfcpAudioStatus = 0;
		this.bfcpVideoStatus = 0;
		this.gotHello = false;
		BFCPDispatcher.removeListener(this);
		if(Receiver.bfcpCtrl != null) {
			try {
				// The controller is cleared only when disconnect succeeds; after an IOException it
				// stays set, so getBFCPstatus still returns true.
				Receiver.bfcpCtrl.disconnect();
				Receiver.bfcpCtrl = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True from a connect that did not fail until a destroy whose disconnect succeeded.
	 */
	public boolean getBFCPstatus() {
		return Receiver.bfcpCtrl != null;
    }
	
	/**
	 * Also needs an audio floor id in bfcpInfo; whether the floor is granted is not checked.
	 */
	public boolean getBFCPAudioStatus() {
		return Receiver.bfcpCtrl != null && Receiver.bfcpInfo.get("audioFloorid") != null;
    }
	
	public boolean getBFCPVideoStatus() {
		return Receiver.bfcpCtrl != null && Receiver.bfcpInfo.get("videoFloorid") != null;
    }
	
	/**
	 * Send a message to the UI to show the BFCP messages
	 * @param reqStatus
	 * @param message
	 */
	public void sendMsg(int reqStatus, String message) {
		// Turns a FloorRequest status into localized text, and the status flag is true only for
		// GRANTED. For example, message "Audio" with GRANTED shows "Audio: " plus the granted
		// text, with true. A status that matches no case leaves msg null, so the text ends in
		// "null".
		String msg = null;
		boolean status = false;		
		switch(reqStatus) {
			case FloorRequest.PENDING:
				msg = Receiver.mContext.getString(R.string.dialog_pending);
				break;
			case FloorRequest.ACCEPTED:
				msg =  Receiver.mContext.getString(R.string.dialog_accepted);
				break;
			case FloorRequest.GRANTED:
				msg =  Receiver.mContext.getString(R.string.dialog_granted);
				status = true;
				break;
			case FloorRequest.DENIED:
				msg =  Receiver.mContext.getString(R.string.dialog_denied);
				break;
			case FloorRequest.CANCELLED:
				msg =  Receiver.mContext.getString(R.string.dialog_canceled);
				break;
			case FloorRequest.RELEASED:
				msg =  Receiver.mContext.getString(R.string.dialog_released);
				break;
			case FloorRequest.REVOKED:
				msg =  Receiver.mContext.getString(R.string.dialog_revoked);
				break;
			default:
				break;
		}
		Receiver.manager.displayMessage(message + ": " + msg, status);
		Logger.getInstance().println("BFCP", "******** " + message + msg);
	}
	
	/**
	 * Function to start or stop sending our audio
	 */
	public void bfcpStartStopAudio() {
		// Without a controller nothing is sent. A GRANTED status releases the floor. A status of
		// 0, DENIED, CANCELLED, RELEASED or REVOKED requests the audio floor again. PENDING and
		// ACCEPTED match no case, so nothing is sent while a request is in progress.
		if(Receiver.bfcpCtrl != null) {
			try {
				// Release the floor if granted, request it otherwise
				switch(bfcpAudioStatus) {
				case 0:
					// Integer.parseInt throws NumberFormatException when the stored id is missing
					// or not numeric; it is caught below and only printed.
					Receiver.bfcpCtrl.requestFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid")));
					break;
				case FloorRequest.GRANTED:
					// Uses the request id that gotFloorStatus stored when the audio status last
					// changed.
					Receiver.bfcpCtrl.releaseFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorRequestId")));
					break;
				case FloorRequest.DENIED:
					Receiver.bfcpCtrl.requestFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid")));
					break;
				case FloorRequest.CANCELLED:
					Receiver.bfcpCtrl.requestFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid")));
					break;
				case FloorRequest.RELEASED:
					Receiver.bfcpCtrl.requestFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid")));
					break;
				case FloorRequest.REVOKED:
					Receiver.bfcpCtrl.requestFloor(Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid")));
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NegativeIDException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* Function of the BFCP listener */
	
	@Override
	public void gotChairAck(long confId, int userId) {}
	
	@Override
	public void gotChairRequest(long confId, int userId, BFCPChairRequestInfo chairRequest) {}

	@Override
	public void gotError(long confId, int userId, BFCPError error) {
		// Reads the code and info from error, so error is expected to be non-null.
		Logger.getInstance().println("BFCP", "BFCP: Doh! Error on conference: " + confId + ", userid: " + userId + " error: " + error);
		Receiver.manager.displayMessage("BFCP Error, conf: " + confId + ", userid: " + userId + ", ErrorCode: " + error.getErrorCode() + ", ErrorInfo: " + error.getErrorInfo());
	}

	@Override
	public void gotFloorRequestStatus(long conferenceID, int userID, BFCPFloorRequestInfo details) {}

	@Override
	public void gotFloorStatus(long conferenceID, int userID, int floorID) {
	    // Reports for other user ids are ignored entirely, and the request list is then not
	    // cleared.
	    if(userID == userId) {
	    	Logger.getInstance().println("BFCP", "User " + userID + " in conference " + conferenceID + " got floor status stuff (floor=" + floorID + ")");
	        // Existing floor information
	    	if (Receiver.bfcpCtrl != null && Receiver.bfcpCtrl.getObservedFloorList() != null) {
	    		// Every observed floor and request is walked. Afterwards the controller's request
	    		// list is cleared, whether or not any entry matched.
	    		// Run through this floor information
	            for (FloorInfo fInfo : Receiver.bfcpCtrl.getObservedFloorList()) {
	            	Logger.getInstance().println("BFCP", "  -- " + fInfo.getFloorID() + " == " + floorID + "?");
	            	// Check floor ID
	            	if(fInfo.getFloorID() == floorID) {
	            		// Matched, let's see if there are requests
	            		if(fInfo.getRequests() != null) {
	            			// Run through requests
	            			for (FloorRequest fReq : fInfo.getRequests()) {
	            				// Check the beneficiary of the request
	            				int beneficiary = fReq.getBeneficiaryID();
	            				int requestor = fReq.getRequestedByID();
	            				// A beneficiary of 0 means the request was made for the requestor
	            				// itself.
	            				if(beneficiary == 0) {
	            					beneficiary = requestor;
	            					Logger.getInstance().println("BFCP", "  -- -- No explicit beneficiary (0) so beneficiary is requestor (" + requestor + ")");
	            				} else {
	            					Logger.getInstance().println("BFCP", "  -- -- Explicit beneficiary (" + beneficiary + ") so beneficiary is NOT requestor (" + requestor + ")");
	            				}
	            				Logger.getInstance().println("BFCP", "  -- -- Request: " + fReq.getFloorRequestID() + " for " + fReq.getFloors().length + " floors, beneficiary=" + beneficiary + " (" + fReq.getStringStatus(fReq.getStatus()) + ")");
	            				// Is this for us?
	            				if(beneficiary == userId) {
	            					// Yes, it is
	            					for(int f : fReq.getFloors()) {
	            						Logger.getInstance().println("BFCP", "  -- -- -- Floor " + f);
	            					}
	            					// Only a change of status is acted on, so repeated reports of
	            					// the same status produce no message and no further calls.
	            					// GRANTED, CANCELLED, RELEASED and REVOKED each call
	            					// muteMediaApplication once, while PENDING, ACCEPTED and
	            					// DENIED only update the status and the message. For example,
	            					// the sequence PENDING, ACCEPTED, GRANTED shows three messages
	            					// and makes one mute call.
	            					if(floorID == audioFloorid) {
	            						if(bfcpAudioStatus != fReq.getStatus()) {
	            							Receiver.bfcpInfo.put("audioFloorRequestId", String.valueOf(fReq.getFloorRequestID()));
	            							String msg =  Receiver.mContext.getString(R.string.dialog_audio);
	            							bfcpAudioStatus = fReq.getStatus();
	            							switch(fReq.getStatus()) {
	            								case FloorRequest.GRANTED:
	            									av.muteMediaApplication();
	            									break;
	            								case FloorRequest.CANCELLED:
	            									av.muteMediaApplication();
	            									break;
	            								case FloorRequest.RELEASED:
	            									av.muteMediaApplication();
	            									break;
	            								case FloorRequest.REVOKED:
	            									av.muteMediaApplication();
	            									break;
	            							}
	            							sendMsg(fReq.getStatus(), msg);
	            						}
	            					} else if (floorID == videoFloorid) {
	            						// For video only the request id, the status and the
	            						// message change; the video receiver is not touched.
	            						if(bfcpVideoStatus != fReq.getStatus()) {
	            							Receiver.bfcpInfo.put("videoFloorRequestId", String.valueOf(fReq.getFloorRequestID()));
	            							String msg =  Receiver.mContext.getString(R.string.dialog_video);
	            							bfcpVideoStatus = fReq.getStatus();
	            							sendMsg(fReq.getStatus(), msg);
	            						}
	            					}
	            				} else {
	            					Logger.getInstance().println("BFCP", "  -- -- -- Not for us (" + beneficiary + " != " + userId + ")...");
	            				}
	            			}
	             		}
	            	}
	            }
	            // Since we're done getting the data, clean up
	            Receiver.bfcpCtrl.cleanFloorRequestList();
	        }
	    }
	}

	@Override
	public void gotHello(long conferenceID, int userID) {
	    if (!gotHello) {
	    	gotHello = true;
	    	// When an audio floor is configured, muteMediaApplication is called once at session
	    	// start and a "call started" message is shown without the granted flag.
	    	if(Receiver.bfcpInfo.get("audioFloorid") != null) {
				av.muteMediaApplication();
				Receiver.manager.displayMessage(Receiver.mContext.getString(R.string.toast_callstarted), false);
			}
			// Ids are reset before parsing, so a floor missing from bfcpInfo stays at -1.
			videoFloorid = -1;
			audioFloorid = -1;
			if(Receiver.bfcpInfo.get("audioFloorid") != null)
				audioFloorid = Integer.parseInt(Receiver.bfcpInfo.get("audioFloorid"));
            if(Receiver.bfcpInfo.get("videoFloorid") != null)
				videoFloorid = Integer.parseInt(Receiver.bfcpInfo.get("videoFloorid"));    
			// Ids of zero or below count as absent. Both floors are asked for in one request, or
			// just the one that is present; when neither is present, no floor info is requested
			// and no floor status will follow.
			if((audioFloorid > 0) && (videoFloorid > 0))
			    Receiver.bfcpCtrl.floorInfo(new int[]{audioFloorid, videoFloorid});
			else if(audioFloorid > 0)
		    	Receiver.bfcpCtrl.floorInfo(audioFloorid);
		    else if(videoFloorid > 0)
			    Receiver.bfcpCtrl.floorInfo(videoFloorid);
			Logger.getInstance().println("BFCP", "BFCP: received hello for conference: " + conferenceID + ", userid: " + userID);
	    }
	}

	@Override
	public void gotUserStatus(long conferenceID, int userID, String userStatus) {}
	@Override
	public void managePendingChairRequest(long conferenceID, int userID, BFCPChairRequestInfo chairRequest) {}

}
