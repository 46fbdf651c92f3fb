/*
 * Static helpers that read and write integers over a byte range [begin, end) in big- or
 * little-endian order, print buffers to standard output, and test or set single bits; the int and
 * short variants all pass through the long versions.
 */
package com.torvoria.android.sip.video.utils;

public class BufferUtils {
	
	/**
	 * Prints each byte as two lowercase hex digits with no separator, advancing offset as it goes.
	 */
	public static void printBufferHex( byte[] buffer, int offset, int length ) {		
		for( int i=0; i<length; i++ ) {
			System.out.print( Byte2Hex( buffer[offset++] ) );
		}
		System.out.println( );
	}	
	public static void printBufferAscii( byte[] buffer, int offset, int length ) {		
		for( int i=0; i<length; i++ ) {
			System.out.print( (char) buffer[offset++] );
		}
		System.out.println( );
	}
	public static void printBufferHex( byte[] buffer ){
		printBufferHex( buffer, 0, buffer.length );
	}
			
	/**
	 * Most significant byte first, each masked to 0..255 so sign bits do not leak in: {0x01, 0x02}
	 * gives 258.
	 */
	public static long getLong( byte[] b, int _begin , int _end ){
		long _Long = 0;
		for(int i=_begin;i< _end;i++ ){
			_Long <<= 8;
			_Long += b[i] & 0xFF;
		}
			
		return _Long;
	}
	
	/**
	 * Walks from end-1 down to begin, so the byte at begin becomes least significant: {0x02, 0x01}
	 * gives 258.
	 */
	public static long getLongLE( byte[] b, int _begin, int _end ){
		long _Long = 0;
		for(int i=_end -1; i>=_begin;i-- ){
			_Long <<= 8;
			_Long += b[i] & 0xFF;
		}
			
		return _Long;
	}
	
	
	public static void setLong(  long _Long, byte[] b, int _begin, int _end ){
		long l = _Long;
		long tmp;
		for(int i=_end -1; i>=_begin;i-- ){
			// A negative remainder still casts to the right low byte, and the arithmetic shift
			// keeps negatives sign-filled, so -1 writes 0xFF into every byte.
			tmp = l % 256;
			b[i] = (byte) tmp;
			l >>= 8;
		}
	}
	
	public static void setLongLE(  long _Long, byte[] b, int _begin, int _end ){
		long l = _Long;
		long tmp;
		for(int i=_begin; i<_end;i++ ){
			tmp = l % 256;
			b[i] = (byte) tmp;
			l >>= 8;
		}
	}
	
	
	public static int getInt( byte[] b, int _begin , int _end ){
		return (int) getLong(b, _begin, _end);
	}
	
	public static int getIntLE( byte[] b, int _begin, int _end ){
		return (int) getLongLE(b, _begin, _end);
	}
	
	
	public static void setInt(  int data, byte[] b, int _begin, int _end ){
		setLong(data, b, _begin, _end);
	}
	
	public static void setIntLE(  int data, byte[] b, int _begin, int _end ){
		setLongLE(data, b, _begin, _end);
	}
	
	
	/**
	 * Keeps only the low 16 bits, so bytes {0xFF, 0xFF} read back as -1.
	 */
	public static short getShort( byte[] b, int _begin , int _end ){
		return (short) getLong(b, _begin, _end);
	}
	
	public static short getShortLE( byte[] b, int _begin, int _end ){
		return (short) getLongLE(b, _begin, _end);
	}
	
	
	public static void setShort(  short data, byte[] b, int _begin, int _end ){
		setLong(data, b, _begin, _end);
	}
	
	public static void setShortLE(  short data, byte[] b, int _begin, int _end ){
		setLongLE(data, b, _begin, _end);
	}
	
	
	public static boolean getBit( byte octeto, int indice ){
		return ( ((octeto>>indice) & 1) == 1 );
	}
	
	public static void setBit( boolean valor, byte[] date, int indice_byte, int indice_octeto ){
		if( valor ){
			date[ indice_byte ] |= (1<<indice_octeto); 
		}
		else{
			// Forcing the bit to 1 before toggling it clears it whatever its earlier value was.
			date[ indice_byte ] |= (1<<indice_octeto);
		
			date[ indice_byte ] ^= (1<<indice_octeto);
		}
	}
	

	public static int Byte2UInt(byte bValue)
	{
		return bValue & 0xFF;
	}
	
	public static byte Int2Byte(int iValue)
	{
		iValue = iValue & 0xFF;

		if( iValue == 128 ) return (byte)-128;

		return (byte)(iValue);
	}

	public static byte Long2Byte( long lValue )
	{
		long i = 0xFF & lValue;
		return (byte)i;
	}

	public static String Byte2Hex(byte bValue)			
	{
		String gg = Integer.toHexString(bValue&0xFF);
		int len = gg.length();

		if( len == 1 || len == 2 ){
			if ( len == 1 ) gg = "0" + gg;			
		}
		else{
			if( len > 2 ) 
				gg = gg.substring( len-2 );
			else gg = "00";
		} 
		return gg;
	}
}
