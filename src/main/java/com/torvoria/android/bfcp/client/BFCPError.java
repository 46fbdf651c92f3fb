/*
 * Carries a BFCP error for BFCPListener.gotError: a numeric code, an optional info string and
 * optional specific values. The three-argument constructor copies the values and needs a non-null
 * array.
 */
package com.torvoria.android.bfcp.client;

public class BFCPError
{
	private int errorCode;
	private String errorInfo;
	private int[] errorSpecific;
		
	public BFCPError(int errorC)
	{
		errorCode=errorC;
	}
	public BFCPError(int errorC,String errorI)
	{
		errorCode=errorC;
		errorInfo=errorI;
	}
	public BFCPError(int errorC,String errorI,int[] errorS)
	{
		errorCode=errorC;
		errorInfo=errorI;
		errorSpecific=new int[errorS.length];
		for(int i=0;i<errorS.length;i++)
			errorSpecific[i]=errorS[i];
	}
	public int getErrorCode()
	{
		return errorCode;
	}
	public String getErrorInfo()
	{
		return errorInfo;
	}
	public int[] getErrorSpecifics()
	{
		return errorSpecific;
	}
}
