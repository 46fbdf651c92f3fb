/*
 * Fans BFCP events out to every registered BFCPListener through a static, process-wide list. Each
 * dispatchEvent overload is chosen by the type of its last argument. It calls listeners only when
 * eventType matches that payload, and any other pairing is dropped without notice. The list is
 * copy-on-write, so listeners may register or unregister from other threads, or inside a callback,
 * while a dispatch loop iterates over its own snapshot.
 */
package com.torvoria.android.bfcp.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BFCPDispatcher{
	
	private static List<BFCPListener> listeners = new CopyOnWriteArrayList<BFCPListener>();
	
	private BFCPDispatcher(){
	}
	
	public static void addListener(BFCPListener listener){
		if( listener == null ){
			throw new NullPointerException();
		}
		
		listeners.add(listener);
	}
	
	public static void removeListener(BFCPListener listener){
		listeners.remove(listener);
	}
	
	public static void dispatchEvent(long confID, int userID, BFCPType eventType, BFCPError error){
		if( eventType == BFCPType.error ){
			for (BFCPListener listener : listeners){
				listener.gotError(confID, userID, error);
			}
		}
	}
	
	public static void dispatchEvent(long confID, int userID, BFCPType eventType, BFCPFloorRequestInfo details){
		if( eventType == BFCPType.floorRequestStatus ){
			for (BFCPListener listener : listeners){
				listener.gotFloorRequestStatus(confID, userID, details);
			}
		}
	}
	
	public static void dispatchEvent(long confID, int userID, BFCPType eventType, String details){
		if( eventType == BFCPType.userStatus ){
			for (BFCPListener listener : listeners){
				listener.gotUserStatus(confID, userID, details);
			}
		}
	}
	
	public static void dispatchEvent(long confID, int userID, BFCPType eventType, BFCPChairRequestInfo info){
		if( eventType == BFCPType.chairRequest ){
			for (BFCPListener listener : listeners){
				listener.gotChairRequest(confID, userID, info);
			}
		}
	}
	
	/**
	 * Handles the events whose payload is a number or nothing: hello, floorStatus (where details
	 * is passed as the floor ID) and chairAck. Other types fall through the switch and do nothing.
	 */
	public static void dispatchEvent(long confID, int userID, BFCPType eventType, int details){
		for (BFCPListener listener : listeners){
			switch( eventType ){
			
				case hello:
					listener.gotHello(confID, userID);
					break;
					
				case floorStatus:
					listener.gotFloorStatus(confID, userID, details);
					break;
					
				case chairAck:
					listener.gotChairAck(confID, userID);
					break;
			}
		}
	}
	
	/**
	 * Forwards to every listener with no event type check.
	 */
	public static void managePendingChairRequest(long confID, int userID, BFCPChairRequestInfo request) {
		
		for (BFCPListener listener : listeners) {
			listener.managePendingChairRequest(confID, userID, request);
		}
	}
	public enum BFCPType	
	{
		hello,
		floorRequestStatus,
		userStatus,
		floorStatus,
		error,
		chairAck, 
		chairRequest	
	}
}
