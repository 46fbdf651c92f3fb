/*
 * Builds and parses the attributes of a BFCP message. Each attribute is encoded as a type byte, a
 * one-byte length and a body. The body is one of three things: a 16-bit number, a UTF-8 string
 * padded with '\0' to a multiple of 4 bytes, or a 16-bit number followed by nested attributes. The
 * public constructors fix attrLength up front, and generateAttr fills a byte array of exactly that
 * size, recursing into nested attributes. getAttributeFromByte goes the other way: it picks a
 * constructor by type and calls itself on each nested attribute, and BFCP_MESS uses both
 * directions for whole messages.
 */
package com.torvoria.android.bfcp.client;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class BFCPAttribute
{
	/**
	 * Type codes, written as the first byte of an encoded attribute and tested by
	 * getAttributeFromByte to decide how the body is read.
	 */
	public static final byte BENEFICIARY_ID=3;
	public static final byte FLOOR_ID=5;
	public static final byte FLOOR_REQUEST_ID=7;
	public static final byte PRIORITY=9;
	public static final byte REQUEST_STATUS=0x0B;
	public static final byte ERROR_CODE=0x0D;
	public static final byte ERROR_INFO=0x0F;
	public static final byte PARTICIPANT_PROVIDED_INFO=0x11;
	public static final byte STATUS_INFO=0x13;
	public static final byte SUPPORTED_ATTRIBUTES=0x15;
	public static final byte SUPPORTED_PRIMITIVES=0x17;
	public static final byte USER_DISPLAY_NAME=0x19;
	public static final byte USER_URI=0x1B;
	public static final byte BENEFICIARY_INFORMATION=0x1D;
	public static final byte FLOOR_REQUEST_INFORMATION=0x1F;
	public static final byte REQUESTED_BY_INFORMATION=0x21;
	public static final byte FLOOR_REQUEST_STATUS=0x23;
	public static final byte OVERALL_REQUEST_STATUS=0x25;
	
	private byte type;
	/**
	 * Full encoded size in bytes, with header, padding and nested attributes included.
	 */
	private short attrLength;
	/**
	 * contentS is set only by the string constructor, contentN by the numeric ones, multiN only by
	 * the private int[] constructor and internalAttr only by the grouped ones.
	 */
	private String contentS;
	private int contentN;
	private BFCPAttribute[] internalAttr;
	private int[] multiN;
	
	public BFCPAttribute(byte type,String content)
	{
		contentN=0;
		this.type=type;
		contentS=content;
		// Two header bytes plus the UTF-8 bytes; "abc" gives 5, padded below to 8 with three '\0'.
		attrLength=(short)(contentS.getBytes(StandardCharsets.UTF_8).length+2);
		// pad the attribute with '\0' up to a multiple of 4 bytes
		int blank=attrLength%4;
		// Finds the smallest multiple of 4 above attrLength: min grows from 1 until min*4 exceeds
		// it, and blank becomes the gap. When attrLength is already a multiple of 4, blank stays 0
		// and nothing is appended.
		if(blank!=0)
		{
			boolean fine=false;
			int min=1;
			while(fine==false)
			{
				if(attrLength<(min*4))
				{
					fine=true;
					int plus=min*4-attrLength;
					blank=plus;
					break;
				}				
				min=min+1;
			}
			for(int i=0;i<blank;i++)
				contentS=contentS+"\0";
		}
			
		attrLength=(short)(attrLength+blank);
	}
	public BFCPAttribute(byte type,int content)
	{
		contentS=null;
		this.type=type;
		// Priority values above 4 are capped at 4; for any type, generateAttr writes only the low
		// 16 bits of contentN.
		contentN=(type==PRIORITY && content>4)?4:content;
		// Two header bytes plus a two-byte value.
		attrLength=4;
	}
	/**
	 * Used by the parser for ERROR_CODE and REQUEST_STATUS; the values are copied into multiN and
	 * read back through getContentMN.
	 */
	private BFCPAttribute(byte type,int[] content)
	{
		contentS=null;
		this.type=type;
		multiN=new int[content.length];
		for(int i=0;i<multiN.length;i++)
		{
			multiN[i]=content[i];
		}
	}
	public BFCPAttribute(byte type,int content,BFCPAttribute attr)
	{
		contentS=null;
		this.type=type;
		contentN=(type==PRIORITY && content>4)?4:content;
		internalAttr=new BFCPAttribute[1];
		internalAttr[0]=attr;
		// The single nested attribute follows the four-byte header, so the total is its length
		// plus 4.
		attrLength=(short)(internalAttr[0].getLength()+4);
	}
	public BFCPAttribute(byte type,int content,BFCPAttribute[] attr)
	{
		contentS=null;
		this.type=type;
		contentN=(type==PRIORITY && content>4)?4:content;
		attrLength=4;
		// Null entries are kept in internalAttr but add nothing to the length, and generateAttr
		// skips them as well.
		if(attr!=null)
		{
			internalAttr=new BFCPAttribute[attr.length];
			for(int i=0;i<attr.length;i++)
			{
				internalAttr[i]=attr[i];
				if(internalAttr[i]!=null)
					attrLength=(short)(attrLength+internalAttr[i].getLength());
			}		
		}
	}
	public byte[] generateAttr()
	{
		byte[] data=new byte[attrLength];
		int pointer=0;		
		data[pointer]=type;
		pointer++;		
		// Only the low byte of attrLength goes into the one-byte length field, the same byte
		// getAttributeFromByte reads back.
		data[pointer]=BFCP_MESS.marshalling(attrLength, 2)[1];
		pointer++;
		if(contentS==null)
		{			
			byte[] uint;
			// the priority value sits in the three most significant bits
			if(type==PRIORITY)
				uint=BFCP_MESS.marshalling((contentN<<13), 4);
			else
				uint=BFCP_MESS.marshalling(contentN, 4);
			// Bytes 2 and 3 of the four-byte big-endian form are the low 16 bits: priority 2
			// becomes 2<<13 = 0x4000, written as 40 00.
			for(int i=2;i<4;i++)
			{
				data[pointer]=uint[i];
				pointer++;
			}
		}
		else
		{
			// contentN is 0 for string attributes, so the padded string, its '\0' bytes included,
			// fills everything after the header.
			if(contentN==0)
			{
				byte[] stringbyte=contentS.getBytes(StandardCharsets.UTF_8);
				for(int i=0;i<stringbyte.length;i++)
				{
					data[pointer]=stringbyte[i];
					pointer++;
				}
			}
		}
		
		// Grouped attributes append each nested attribute's own encoding after the four-byte
		// header.
		if(internalAttr!=null)
		{	
			for(int j=0;j<internalAttr.length;j++)
			{
				if(internalAttr[j]!=null)
				{
					byte[] binaryAttribute=internalAttr[j].generateAttr();
					for(int g=0;g<binaryAttribute.length;g++)
					{
						data[pointer]=binaryAttribute[g];
						pointer++;
					}	
				}
				
			}	
		}		
		return data;
	}
	/**
	 * Returns null for input shorter than the header, a length byte under 2 or beyond the array,
	 * or a type not handled below; otherwise builds the attribute from bytes 2 up to the length
	 * byte.
	 */
	public static BFCPAttribute getAttributeFromByte(byte[] data) throws UnsupportedEncodingException 
	{
		BFCPAttribute attribute=null;
		if(data==null || data.length<2)
			return null;
		byte type=data[0];
		// The length byte is read unsigned, so 0xFF gives 255.
		int dataLength=data[1]&0xff;
		if(dataLength<2 || dataLength>data.length)
			return null;
		if(type==BENEFICIARY_ID || type==FLOOR_ID || type==FLOOR_REQUEST_ID)
		{			
			if(dataLength<4)
				return null;
			int[] i=new int[2];
			i[0]=data[2];
			i[1]=data[3];
			// Big-endian 16-bit value from bytes 2 and 3, both masked so a set high bit does not
			// sign-extend: 0x01 0x80 gives 384.
			int info=((i[0]&0xff) << 8)|(i[1]&0xff);
			attribute=new BFCPAttribute(type, info);			
		}
		else if(type==PRIORITY)
		{
			if(dataLength<4)
				return null;
			int[] i=new int[2];
			i[0]=data[2];
			i[1]=data[3];
			int info=((i[0]&0xff) << 8)|(i[1]&0xff);
			// Keeps the three top bits, so 0x4000>>13 gives 2, undoing the shift in generateAttr.
			info=info>>13;
			attribute=new BFCPAttribute(type, info);
		}
		else if(type==ERROR_CODE)
		{
			if(dataLength<3)
				return null;
			int errorCode=data[2]&0xff;
			int[] i;
			if(3>dataLength)
			{
				i=new int[(dataLength-2)];
				i[0]=errorCode;
				for(int y=3;y<dataLength;y++)
				{
					i[y-3]=data[y]>>1;			
				}
			}			
			else
			{
				// The resulting attribute holds the error code alone in multiN.
				i=new int[1];
				i[0]=errorCode;
			}			
			attribute=new BFCPAttribute(type, i);
		}
		else if(type==REQUEST_STATUS)
		{
			if(dataLength<4)
				return null;
			int[] i=new int[2];
			// The two unsigned bytes are kept separately in multiN rather than combined into one
			// number.
			i[0]=data[2]&0xff;
			i[1]=data[3]&0xff;
			
			attribute=new BFCPAttribute(type, i);			
		}
		else if(type==ERROR_INFO || type==PARTICIPANT_PROVIDED_INFO || type==STATUS_INFO || type==USER_DISPLAY_NAME || type==USER_URI)
		{
			// The body runs up to the length byte, so any '\0' padding counted there ends up in
			// the string. getContentS trims it, and the string constructor arrives at the same
			// padded length again.
			byte[] content=new byte[(dataLength-2)];
			for(int i=2;i<dataLength;i++)
				content[i-2]=data[i];
			String contentS=new String(content,"UTF-8");				
			attribute=new BFCPAttribute(type, contentS);			
		}	
		else if(type==BENEFICIARY_INFORMATION || type==FLOOR_REQUEST_STATUS || type==OVERALL_REQUEST_STATUS || type==REQUESTED_BY_INFORMATION || type==FLOOR_REQUEST_INFORMATION)
		{
			if(dataLength<4)
				return null;
			int[] i=new int[2];
			i[0]=data[2];
			i[1]=data[3];
			int info=((i[0]&0xff) << 8)|(i[1]&0xff);
			
			Vector<BFCPAttribute> internalAttrsV=new Vector<BFCPAttribute>();
			BFCPAttribute[] internalAttrs=null;
			// Nested attributes start after the four-byte header.
			int pointer=4;
			// parse the nested attributes, skipping the padding between them
			while(dataLength>pointer)
			{
				if(pointer+1>=dataLength)
					break;
				int nestedLength=data[pointer+1]&0xff;
				// Stops on a nested length that is too short or runs past the parent; whatever was
				// parsed so far is kept.
				if(nestedLength<2 || nestedLength>dataLength-pointer)
					break;
				byte[] nestedElement=new byte[nestedLength];
				int ss=0;
				while(ss<nestedLength)
				{
					nestedElement[ss]=data[pointer];
					ss++;
					pointer++;
				}
				// Recursive parse; an unknown or malformed nested attribute adds null, which the
				// grouped constructor then skips when summing lengths.
				internalAttrsV.add(getAttributeFromByte(nestedElement));
				// Zero bytes after a nested attribute are taken as padding, and the next non-zero
				// byte is read as the next type.
				while(dataLength>pointer)
				{
					if(data[pointer]==0)
						pointer++;
					else 
						break;
				}
			}
			// With no nested attributes, internalAttrs stays null and the grouped attribute gets
			// length 4.
			if(internalAttrsV.size()>0)
			{
				internalAttrs=new BFCPAttribute[internalAttrsV.size()];
				for(int y=0;y<internalAttrsV.size();y++)
				{
					internalAttrs[y]=internalAttrsV.elementAt(y);
				}			
			}
			attribute=new BFCPAttribute(type, info,internalAttrs);				
		}

		return attribute;
	}
	public int getType()
	{
		return type;
	}
	public short getLength()
	{
		return attrLength;
	}
	/**
	 * Returns the string with trailing '\0' padding removed, so "abc\0\0\0" gives "abc". contentS
	 * is null unless the string constructor built this attribute, so this applies to string
	 * attributes only.
	 */
	public String getContentS()
	{
		char[] arr=contentS.toCharArray();
		int i=arr.length-1;
		int dim=arr.length;
		while(i>=0 && arr[i]=='\0')
		{
			i--;
			dim--;
		}
		char[] temp=new char[dim];
		for(int j=0;j<dim;j++)
			temp[j]=arr[j];
		return new String(temp);
	}
	public int getContentN()
	{
		return contentN;
	}
	public int[] getContentMN()
	{
		return multiN;
	}
	public BFCPAttribute[] getInternalAttr()
	{
		return internalAttr;
	}
	/**
	 * Copies off bytes starting at st; the caller in BFCP_MESS checks that st+off fits inside data
	 * first.
	 */
	public static byte[] splitByte(byte[] data,int st,int off)
	{
		byte[] splitted=new byte[off];
		for(int i=st;i<(st+off);i++)
		{
			splitted[i-st]=data[i];
		}
		return splitted;
	}
}
