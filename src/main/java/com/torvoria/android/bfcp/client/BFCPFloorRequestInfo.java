/*
 * Holds one floor request's ID, status, queue value and user display name, delivered to listeners
 * through gotFloorRequestStatus. The values are stored exactly as passed and have no setters.
 */
package com.torvoria.android.bfcp.client;

public class BFCPFloorRequestInfo
{
	private int floorRequestID;
	private int status;
	private int queue;
	private String userDisplayName;
		
	public BFCPFloorRequestInfo(int fr,int st,int qu,String usrDisplayName)
	{
		floorRequestID=fr;
		status=st;
		queue=qu;
		userDisplayName=usrDisplayName;
	}
	public int getFloorRequestID()
	{
		return floorRequestID;
	}
	public int getStatus()
	{
		return status;
	}
	public int getQueue()
	{
		return queue;
	}
	public String getUserDisplayName()
	{
		return userDisplayName;
	}
}
