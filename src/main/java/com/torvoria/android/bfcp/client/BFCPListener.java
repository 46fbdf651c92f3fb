/*
 * Callbacks that BFCPDispatcher invokes on each registered listener, one per BFCPType plus
 * managePendingChairRequest. Each receives the conference ID and user ID along with its payload,
 * and implementations must provide all eight.
 */
package com.torvoria.android.bfcp.client;

public interface BFCPListener {

	public void gotHello(long confID, int userID);
	
	public void gotFloorRequestStatus(long confID, int userID, BFCPFloorRequestInfo floorRequestInfo);

	public void gotFloorStatus(long confID, int userID, int floorID);

	public void gotUserStatus(long confID, int userID, String statusInfo);
	
	public void gotError(long confID, int userID, BFCPError error);
	
	public void gotChairAck(long confID, int userID);

	public void gotChairRequest(long confID, int userID, BFCPChairRequestInfo info);
	
	public void managePendingChairRequest(long confID, int userID, BFCPChairRequestInfo info);
}
