/*
 * Extends DataOutputStream with little-endian writers that emit the lowest byte first through the
 * inherited single-byte write.
 */
package com.torvoria.android.sip.video.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataOutputStreamLE extends DataOutputStream{
	
	public DataOutputStreamLE( OutputStream out ){
		super ( out ); 
	}
	
	public final void writeShortLE(int v) throws IOException{	   
	        write((v >>> 0) & 0xFF);
	        write((v >>> 8) & 0xFF);	     
	 }
	
	public final void writeLongLE(int v) throws IOException{	   
        write((v >>> 0) & 0xFF);
        write((v >>> 8) & 0xFF);
        write((v >>> 16) & 0xFF);
        write((v >>> 24) & 0xFF);

	 }
	
	 /**
	  * Writes four bytes only, so bits above 32 are dropped: 0x1_0000_0002L goes out as 02 00 00
	  * 00.
	  */
	 public final void writeLongLE(long v) throws IOException{	    
	        write((int)((v >>> 0) & 0xFF));
	        write((int)((v >>> 8) & 0xFF));
	        write((int)((v >>> 16) & 0xFF));
	        write((int)((v >>> 24) & 0xFF));        
	  }

}
