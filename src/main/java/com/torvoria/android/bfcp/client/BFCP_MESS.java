/*
 * Holds the common header fields of a BFCP message and the attributes it carries, and converts
 * between them and bytes. The constructors copy the attributes and add their lengths into
 * payloadLength, in bytes. generateMSG then lays out the 12-byte header followed by each
 * attribute's generateAttr output and writes it to a stream. getAttributesFromMess parses a
 * received attribute block back into BFCPAttribute objects. marshalling supplies the big-endian
 * byte forms that both this class and BFCPAttribute use.
 */
package com.torvoria.android.bfcp.client;

import com.torvoria.android.helper.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class BFCP_MESS
{
	/**
	 * Primitive codes, written as the second byte of the header.
	 */
	public static final byte FLOOR_REQUEST=1;
	public static final byte FLOOR_RELEASE=2;
	public static final byte FLOOR_REQUEST_QUERY=3;
	public static final byte FLOOR_REQUEST_STATUS=4;
	public static final byte USER_QUERY=5;
	public static final byte USER_STATUS=6;
	public static final byte FLOOR_QUERY=7;
	public static final byte FLOOR_STATUS=8;
	public static final byte CHAIR_ACTION=9;
	public static final byte CHAIR_ACTION_ACK=10;
	public static final byte HELLO=11;
	public static final byte HELLO_ACK=12;
	public static final byte ERROR=13;
	/**
	 * Fixed first header byte, the same for every message.
	 */
	protected static final byte ver_blank=32;
	protected byte primitive;	
	protected long confID;
	protected int userID;
	protected int transactionID;
	/**
	 * The sum of the attribute lengths in bytes here; BFCPMessage turns it into a count of 4-byte
	 * words.
	 */
	protected int payloadLength;
	protected BFCPAttribute[] attributes;
	
	public BFCP_MESS(byte primi,long confID1,int userID1,int transaction1)
	{		
		primitive=primi;
		confID=confID1;
		userID=userID1;
		transactionID=transaction1;
		payloadLength=0;
	}
	public BFCP_MESS(byte primi,long confID1,int userID1,int transaction1,BFCPAttribute[] attr1)
	{		
		this(primi,confID1,userID1,transaction1);
		// attr1 and each of its entries must be non-null, since the length of every entry is read.
		int dim=attr1.length;
		attributes=new BFCPAttribute[dim];
		int i=0;
		while(i<dim)
		{
			attributes[i]=attr1[i];
			i++;
		}
		i=0;
		while(i<dim)
		{
			payloadLength=payloadLength+attributes[i].getLength();
			i++;
		}
	}
	public BFCP_MESS(byte primi,long confID1,int userID1,int transaction1,BFCPAttribute attr1)
	{
		this(primi,confID1,userID1,transaction1);
		attributes=new BFCPAttribute[1];
		attributes[0]=attr1;
		payloadLength=attributes[0].getLength();
	}
	public void generateMSG(DataOutputStream data)
	{		
		// Header layout is the first byte, the primitive, a two-byte length, the low four bytes of
		// the conference ID, then two bytes each of transaction ID and user ID, 12 bytes in all.
		byte[] mess=new byte[payloadLength+12];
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
			Logger.getInstance().println("BFCP","Failed in writing data to Server, program will exit");
			e.printStackTrace();
			// A failed write ends the whole process.
			System.exit(1);
		}	
	}
	/**
	 * Walks a sequence of attributes, reading each one according to its own length byte. A length
	 * under 2 or past the end stops the walk and keeps what came before. Unknown types add null
	 * entries, and an attribute whose string decoding throws is left out.
	 */
	public static BFCPAttribute[] getAttributesFromMess(byte[] data)
	{
		Vector<BFCPAttribute> attrV=new Vector<BFCPAttribute>();
		int pointer=0;
		while(data.length>pointer)
		{
			if(pointer+1>=data.length)
				break;
			int l=data[pointer+1]&0xff;
			if(l<2 || l>data.length-pointer)
				break;
			byte[] splitted=BFCPAttribute.splitByte(data, pointer,l);
			try {
				BFCPAttribute attr=BFCPAttribute.getAttributeFromByte(splitted);
				attrV.add(attr);
			} catch (UnsupportedEncodingException e) {	e.printStackTrace();}
			pointer=pointer+l;
			// skip the padding bytes between attributes
			while(data.length>pointer)
			{
				if(data[pointer]==0)
					pointer++;
				else
					break;
			}
		}
		BFCPAttribute[] attributes=new BFCPAttribute[attrV.size()];
		for(int i=0;i<attrV.size();i++)
		{
			attributes[i]=attrV.elementAt(i);
		}
		return attributes;
	}
	/**
	 * Returns the low num bytes of arg, most significant first: 0x1234 with num 4 gives 00 00 12
	 * 34. The range search ends at the last of the num bytes for a value that fits no range.
	 */
	public static byte[] marshalling(long arg,int num)
	{
		byte[] marsh=new byte[num];
		int i=0;
		boolean end=false;
		while(end==false)
		{
			// sx and dx bound the values that fit in i+1 bytes. The search only decides when to
			// stop, because the loop below always writes all num bytes.
			int sx=(int)(Math.pow(2,(i*8))-1);
			int dx=(int)(Math.pow(2,((i+1)*8)));
			if((arg>=sx && arg<dx) || i>=num-1)
			{
				// big-endian encoding on num bytes
				for(int j=0;j<num;j++)
				{
					// The shift is arithmetic, so a negative arg fills the upper bytes with 0xFF;
					// marshalling(300, 2) gives 01 2C.
					marsh[num-j-1]=(byte)(arg>>(j*8));
				}
				end=true;
			}
			else
				i++;
		}		
		return marsh;
	}
	public byte getVer()
	{
		return ver_blank;
	}
	public byte getPrim()
	{
		return primitive;
	}
	public int getPayLength()
	{
		return payloadLength;
	}
	public long getConfID()
	{
		return confID;
	}
	public int getTransID()
	{
		return transactionID;
	}
	public int getUserID()
	{
		return userID;
	}
}
