package com.torvoria.android.sip.video.utils;

/**
 * Handles the 12-byte RTP fixed header plus the CSRC list. The P and X flags are stored only;
 * padding and extension bytes stay inside the payload.
 */
public class RTPPacket {
	
	/**
	 * The default payload capacity; setPayload truncates longer payloads to the buffer size.
	 */
	public final static int packetPayload_maxlen = 2048;
	
	// 	El primer octeto contiene V | P | X | CSRC count
	
	byte version = 2;						// 2 bits version. La versión definida por esta especificación es 2. 
	boolean padding = false;				// P  : 1 bit padding indica que el paquete contiene octetos de padding, que no forman parte de la carga util
	boolean extension = false;				// X  : 1 bit indica que la cabecera fija debe ser seguida de una cabecera extendida
	byte cscrCount = 0;		// CCCC : 4 bits, número total de identificadores CSRC que siguen a la cabecera fija.
	
	//	El segundo octeto contiene M | Payload Type

	boolean marker = false;					// M  : 1 bit marker es interpretado por el perfil del mensaje. Permite el marcado en la carga útil del paquete para su procesado.
	int payloadType = 0;				// 7 bits, identifica el formato de la carga util de RTP y determina su interpretación.
	int sequenceNumber = 0;				// 16 bits. Se usa, entre otras cosas, para deteccion de paquetes perdidos
	long timeStamp = 0;					// 32 bits. Refleja el momento del primer octeto del paquete rtp.
	long ssrc = 0; 						// 32 bits. Identifica la fuente de sincronización.				
	
	long[] cscrArray = null;			// 0 a 15 items de 32 bits cada uno representando identificadores CSRC.
	
	byte bufferPayload[] = null;
	int packetPayload_len = 0;
	
	/**
	 * If the buffer is too short for a header, the fields keep their defaults and the payload
	 * stays empty.
	 */
	public RTPPacket(byte _packet[], int packet_length){
		this.bufferPayload = new byte[packetPayload_maxlen];
		this.setPacketFromBuffer(_packet, packet_length);
	}
	
	public RTPPacket(){		
		bufferPayload = new byte[packetPayload_maxlen];		
	}
	
	public RTPPacket(int max_len_Payload){		
		bufferPayload = new byte[max_len_Payload];		
	}
		
	public byte[] getBufferPacket(){
		int len = this.getLength();
		byte[] _packet = new byte[len];
		this.getBufferPacket(_packet, len);
		return  _packet;
	}
	
	/**
	 * Returns -1 when len cannot hold the header; a payload larger than the remaining space is
	 * truncated without error.
	 */
	public int getBufferPacket( byte[] _packet, int len ){
		int rc = -1;
		int lenHeader = this.getBufferHeader(_packet, len);

		if( lenHeader != -1 ){
			int lenPayload = this.getPayload(_packet, lenHeader, len-lenHeader);
			if(lenPayload != -1 )		
				rc = lenHeader+lenPayload;
		}
				
		return rc;
	}
	
	public int setPacketFromBuffer(byte _packet[], int packet_length){
		
		int rc = -1;
		int lenHeader = this.setHeaderFromBuffer(_packet, packet_length);		
		
		if( lenHeader != -1 ){
			this.setPayload(_packet, lenHeader, packet_length-lenHeader);
			rc = this.getLength();
		}
		
		return rc;
	}
	
	public int getLength(){
		// For example, 2 CSRCs and a 100-byte payload give 12 + 8 + 100 = 120.
		return 12+cscrCount*4+packetPayload_len;
	}
	
	public int getHeaderLenght(){
		return 12+cscrCount*4;
	}
	
	public int getPayloadLength(){
		return packetPayload_len;
	}
						
	public int getBufferHeader( byte[] _header, int len ){
		
		int rc = 12+cscrCount*4;
		
		if( len < rc ){
			rc = -1;			
			return rc;
		}
		
		// Byte 0 is laid out as V (2 bits) | P | X | CC (4 bits).
		_header[0] = (byte) (((this.version & 0x3) << 6) | (this.cscrCount & 0xf) );
		if( this.padding ) _header[0] |= 0x20;
		if( this.extension ) _header[0] |= 0x10;
		
		_header[1] = (byte)( this.payloadType & 0x7F );
		if( this.marker ) _header[1] |= 0x80;

		setInt(this.sequenceNumber, _header, 2, 4);
		setLong(this.timeStamp, _header, 4, 8);
		setLong(this.ssrc, _header, 8, 12);
		
		// cscrArray must hold at least cscrCount entries; only setCscrList and setHeaderFromBuffer
		// fill it.
		for(int i=0;i< this.cscrCount;i++)
			setLong(this.cscrArray[i], _header, 12+i*4 , 16+i*4 );
		
		return rc;
	}
		
	public int setHeaderFromBuffer( byte[] _header, int len ){

		int rc = 12;
		
		if( len < rc ){
			rc = -1;			
			return rc;
		}
		
		// The header length includes the CSRC list: CC = 3 gives 24 bytes.
		rc = 12+(_header[0]&0xf)*4;
		
		if( len < rc ){
			rc = -1;			
			return rc;
		}
		
		// >> sign-extends the byte, so & 3 is needed to keep only the two version bits.
		this.version = (byte)(_header[0] >> 6 & 3);
		this.padding = ( (_header[0] & 0x20) != 0 );
		this.extension = ( (_header[0] & 0x10) != 0 );
		this.cscrCount = (byte)( _header[0] & 0xF );
		
		this.marker = ( (_header[1] & 0x80) != 0 );
		this.payloadType = _header[1] & 0x7F;
		
		// Read as unsigned, so the value is in the range 0 to 65535.
		this.sequenceNumber = getInt( _header, 2, 4 );
		this.timeStamp = getLong( _header, 4, 8 );
		this.ssrc = getLong( _header, 8, 12 );
		
		this.cscrArray = new long[cscrCount];
		for(int i=0;i< cscrCount;i++)
			this.cscrArray[i] = getLong( _header, 12+i*4, 16+i*4 );

		return rc;
	}
	
	
	public int getVersion(){ return this.version; }
	public void setVersion(int v ){ this.version = (byte) v; }
	
	public boolean hasPadding(){ return this.padding; }
	public void setPadding(boolean p ){ this.padding = p; }
	
	public boolean hasExtension(){ return this.extension; }
	public void setExtension(boolean x ){ this.extension = x; }
	
	public int getCscrCount(){ return this.cscrCount; }
	
	public boolean hasMarker(){ return this.marker; }
	public void setMarker(boolean m ){ this.marker = m; }
	
	public int getPayloadType(){ return this.payloadType; }
	/**
	 * Masked to 7 bits, because the top bit of byte 1 is the marker.
	 */
	public void setPayloadType(int pt ){ this.payloadType = pt & 0x7F; }

	public int getSequenceNumber(){ return this.sequenceNumber; }
	/**
	 * Only the low 16 bits are written to the header.
	 */
	public void setSequenceNumber(int sn ){ this.sequenceNumber = sn; }
	
	public long getTimeStamp(){ return this.timeStamp; }
	public void setTimeStamp(long ts ){ this.timeStamp = ts; }
	
	public long getSsrc(){ return this.ssrc; }
	public void setSsrc(long _ssrc ){ this.ssrc = _ssrc; }
		
	public long[] getCscrList(){
		long _cscr[] = new long[cscrCount];
		for(int i=0;i< cscrCount;i++)
				_cscr[i] = cscrArray[i];
		return _cscr;
	}
	
	public void setCscrList(long[] _cscr){
		// The CC field holds 4 bits, so the list must have at most 15 entries for the header to
		// match.
		cscrCount = (byte) _cscr.length;
		cscrArray = new long[cscrCount];
		for(int i=0;i< cscrCount;i++)
			cscrArray[i] = _cscr[i];
	}
	
	public void setPayload(byte[] _payload, int length) {
		this.setPayload(_payload, 0, length);
	}
	
	public void setPayload(byte[] _payload, int offset, int length){
		// Longer input is truncated to the buffer size without error.
		packetPayload_len = ( length >= bufferPayload.length ? bufferPayload.length:length );
		System.arraycopy(_payload, offset, bufferPayload, 0, packetPayload_len);
	}
	
	public int getPayload(byte[] _payload, int offset, int length) {
				
		int len = (length >= packetPayload_len ? packetPayload_len:length);
		System.arraycopy(bufferPayload, 0, _payload, offset, len );
		
		return len;		
	}	
	
	public int getPayload(byte[] _payload, int offset, int length, int offsetP) {
				
		// offsetP skips that many bytes of the stored payload; returns the number of bytes copied.
		int len = (length >= packetPayload_len-offsetP ? packetPayload_len-offsetP:length);
		System.arraycopy(bufferPayload, offsetP, _payload, offset, len );
		
		return len;		
	}
	
	
	
	static public long getLong( byte[] b, int _begin , int _end ){
		long _Long = 0;
		for(int i=_begin;i< _end;i++ ){
			_Long <<= 8;
			_Long += b[i] & 0xFF;
		}
			
		return _Long;
	}
	
	static private void setLong(  long _Long, byte[] b, int _begin, int _end ){
		long l = _Long;
		long tmp;
		for(int i=_end -1; i>=_begin;i-- ){
			tmp = l % 256;
			b[i] = (byte) tmp;
			l >>= 8;
		}
	}
	
		
	static private int getInt( byte[] b, int _begin , int _end ){
		return (int) getLong(b, _begin, _end);
	}
	
	
	static private void setInt(  int data, byte[] b, int _begin, int _end ){
		setLong(data, b, _begin, _end);
	}
}
