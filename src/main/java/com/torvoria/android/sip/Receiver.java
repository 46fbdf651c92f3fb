/*
 * Holds call settings and session state in public static fields that any class can read or
 * overwrite. The BFCP scheduler port defaults to 2346.
 */
package com.torvoria.android.sip;

import android.content.Context;
import android.os.Build;

import com.torvoria.android.bfcp.client.BFCPControlCenter;

import java.util.Map;

public class Receiver {
	
	public static Context mContext = null;
	public static ManagerUI manager = null;
	public static String serverIpAddr = null;
	public static String username = null;
	public static String passwd = null;
	public static int portBFCPScheduler = 2346;
	public static int call_state;
//	for BFCP	
	public static BFCPControlCenter bfcpCtrl = null;
	public static Map<String, String> bfcpInfo;
	public static String confid = null;
	/**
	 * Built once, when the class loads, from a fixed prefix and the device model that Build.MODEL
	 * reports.
	 */
	public static String version = "TorvoriaAndroid/1.0/" + Build.MODEL;
}
