/*
 * Builds an outgoing BFCP message whose length field counts 4-byte words instead of bytes. Each
 * constructor lets BFCP_MESS sum the attribute lengths, then rounds that byte count up to whole
 * words. generateMSG writes the 12-byte common header and the attributes into a buffer sized from
 * the word count, then sends it on the given stream.
 */
package com.torvoria.android.bfcp.client;

import com.torvoria.android.helper.Logger;

import java.io.DataOutputStream;
import java.io.IOException;

public class BFCPMessage extends BFCP_MESS
{
	public BFCPMessage(byte primi, long confID1,int userID1,int transaction1)
	{
		super(primi,confID1,userID1,transaction1);
		// Rounds up: 9 payload bytes give ceil(2.25) = 3 words.
		payloadLength=(int)Math.ceil(payloadLength/4.0);
	}	
	public BFCPMessage(byte primi,long confID1,int userID1,int transaction1,BFCPAttribute attr1)
	{
		super(primi,confID1,userID1,transaction1,attr1);		
		payloadLength=(int)Math.ceil(payloadLength/4.0);
	}
	public BFCPMessage(byte primi,long confID1,int userID1,int transaction1,BFCPAttribute[] attr1)
	{
		super(primi,confID1,userID1,transaction1,attr1);
		payloadLength=(int)Math.ceil(payloadLength/4.0);
	}
	public void generateMSG(DataOutputStream data)
	{		
		// The word count times 4 plus the 12-byte header; any bytes past the last attribute stay
		// zero.
		byte[] mess=new byte[payloadLength*4+12];
		int pointer=0;
		mess[pointer]=ver_blank;
		pointer++;
		mess[pointer]=primitive;
		pointer++;
		byte[] m=marshalling(payloadLength, 4);		
		for(int i=2;i<4;i++)
		{
			mess[pointer]=m[i];
			pointer++;
		}
		m=marshalling(confID, 8);		
		for(int i=4;i<8;i++)
		{
			mess[pointer]=m[i];
			pointer++;
		}
		m=marshalling(transactionID, 4);		
		for(int i=2;i<4;i++)
		{
			mess[pointer]=m[i];
			pointer++;
		}
		m=marshalling(userID, 4);		
		for(int i=2;i<4;i++)
		{
			mess[pointer]=m[i];
			pointer++;
		}			
		if(attributes!=null)
		{
			for(int i=0;i<attributes.length;i++)
			{
				byte[] binaryAttribute=attributes[i].generateAttr();
				for(int j=0;j<binaryAttribute.length;j++)
				{
					mess[pointer]=binaryAttribute[j];
					pointer++;
				}
			}
		}	
		try 
		{
			data.write(mess,0 ,mess.length);			
		} 
		catch (IOException e) 
		{
			// Unlike BFCP_MESS.generateMSG, a failed write is only logged and the method returns.
			Logger.getInstance().println("BFCP","Failed in writing data to Server,program will exit?");
		}
	}
}
