/*
 * Holds a chair request's user ID, floor IDs and floor request ID as handed to listeners by
 * BFCPDispatcher; the floors array is stored as given, not copied.
 */
package com.torvoria.android.bfcp.client;

public class BFCPChairRequestInfo
{
	private int userID;
	private int[] floors;
	private int floorRequestId;
		
	public BFCPChairRequestInfo(int usID,int[] fl,int floorRequestId)
	{
		userID=usID;
		floors=fl;
		this.floorRequestId=floorRequestId;
	}
	public int getUserID()
	{
		return userID;
	}
	public int[] getFloors()
	{
		return floors;
	}
	public int getFloorRequestId()
	{
		return floorRequestId;
	}
}
