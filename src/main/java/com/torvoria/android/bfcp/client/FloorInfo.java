/*
 * Pairs a floor ID with its floor requests. The array constructor copies the given requests, the
 * one-request constructor wraps its request in a new array, and the ID-only constructor leaves
 * requests null. setRequests stores the array it is given without copying.
 */
package com.torvoria.android.bfcp.client;

public class FloorInfo
{
	private int floorID;
	private FloorRequest[] requests;
		
	public FloorInfo(int flID)
	{
		floorID=flID;
	}
	public FloorInfo(int flID,FloorRequest request)
	{
		floorID=flID;
		requests=new FloorRequest[1];
		requests[0]=request;
	}
	public FloorInfo(int flID,FloorRequest[] request)
	{
		floorID=flID;
		requests=new FloorRequest[request.length];
		for(int i=0;i<requests.length;i++)
			requests[i]=request[i];
	}
	public int getFloorID()
	{
		return floorID;
	}
	public FloorRequest[] getRequests()
	{
		return requests;
	}
	public void setRequests(FloorRequest[] req)
	{
		requests=req;
	}
}
