package com.torvoria.android.sip.video.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Circular buffer filled by a background thread from source. in is the write index, out the read
 * index, and fill the number of stored bytes between them.
 */
public class ThreadBufferInputStream extends InputStream {
	public static final int DEFAULT_BUFFER_SIZE = 27000;
	
	private InputStream source = null;
	private boolean closed;
	// Set once the source has ended, with failure holding its error if it failed
	private boolean ended;
	private Exception failure;
    private ThreadRead myThreadRead;
	
	protected byte buffer[] = null;
    protected int in = 0;
    protected int out = 0;
    protected int fill = 0;
	
    /** 
     * The free space at or below which the reader thread stops receiving new bytes
     */
    protected int limitMinFree;
    
    /**
     * The free space above which a read wakes the reader thread up again
     */
    protected int limitMaxFree;

    /** 
     * The buffer fill value above which reads are served
     */
    protected int limitMinFill;
    
    
	
	public ThreadBufferInputStream(){
		super();
		buffer = new byte[DEFAULT_BUFFER_SIZE];
		limitMinFree = 0;
		limitMaxFree = 0;
		limitMinFill = 0;
	}

	public ThreadBufferInputStream(int size) {
		//Doesn't use default constructor in order to avoid unused instance of byte buffer
		this.source = null;
		this.buffer = new byte[size];
		this.limitMinFree = 0;
		this.limitMaxFree = 0;
		this.limitMinFill = 0;
    }

	public ThreadBufferInputStream(InputStream source) throws IOException {
		this();
		start(source);
	}
	
	public ThreadBufferInputStream(int size, InputStream source) throws IOException {
		this(size);
		start(source);
	}

	/**
	 * Only the first non-null source starts the reader thread; later calls are ignored.
	 */
	public void start(InputStream sourceDate) throws IOException {
		if((source == null) && (sourceDate != null)){ 
			source = sourceDate;
			
			myThreadRead = new ThreadRead();
			myThreadRead.start();
		}
	}

	/**
	 * Get the size of buffer
	 */
	public int getSizeBuffer(){
		return buffer.length; 
	}
	
	
	/**
	 *  Get number of bytes in the blocks
	 */
	public int getFill(){ 
		return fill;
	}

	/**
	 * Get number of bytes free in the blocks
	 */
	public int getFree(){ 
		return buffer.length - fill;
	}
	
	//Modifier Les Limit
	public void setLimitMinFill(int limitMinFill){
		this.limitMinFill = limitMinFill;
	}
	
	
	public void setLimitMaxFree(int limitMaxFree){
		this.limitMaxFree = limitMaxFree;
	}
	
	public void setLimitMinFree(int limitMinFree){
		this.limitMinFree = limitMinFree;
	
	}
	
	/**
	 * {@inheritDoc}
	 */
    public int read() throws IOException {
    	byte buf[] = new byte[1];
    	int r = read(buf, 0, 1);
    	// Masks to 0..255 so that a 0xFF byte is not mistaken for the -1 end marker.
    	return r != -1 ? (0xff & buf[0]) : -1;
    }
	
	
	
	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] buf, int offset, int len) throws IOException {
		int copylen;
		
		if (source == null)
			throw new IOException("Not connected");

		if (closed)
			throw new IOException("Stream closed");

		synchronized (this) {
			try {
				// Reads block until more than limitMinFill bytes are stored or the source has ended.
				// The reader thread is released first because it may be locked on a full buffer.
				while (fill <= limitMinFill && !ended){
				   	// Wake the reader thread and wait for data
				   	myThreadRead.unlock(); 
					wait();
					if (closed)
						throw new IOException("Stream closed");
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}

			// Once the source has ended and every stored byte is read, its error or the end follows
			if (ended && fill == 0) {
				if (failure != null)
					throw new IOException(failure);
				return -1;
			}

			// Copies only the contiguous run up to in or up to the end of the array; the wrapped
			// part comes on a later read. E.g. with 27000 bytes, out 26500 and in 300, at most 500
			// bytes are copied and out then wraps to 0.
			if (out < in) {
				copylen = Math.min(len, in - out);
			} else {
				copylen = Math.min(len, buffer.length - out);
			}
			
			System.arraycopy(buffer, out, buf, offset, copylen);
			
			out += copylen;
			fill -= copylen;
			
			if (out >= buffer.length) {
				out = 0;
			}
			
			// With limitMaxFree 0 this releases the reader thread as soon as any space is free.
			if(fill < buffer.length - limitMaxFree){
				myThreadRead.unlock();
			}
		}
		
		Thread.yield();
		
		return copylen;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public synchronized int available() throws IOException {
		if (in < 0 || fill == 0) {
			return 0;
		} else if (out < in) {
			return (in - out);
		} else {
			return (buffer.length - out + in);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void close() throws IOException {
		// Wakes blocked readers so they throw, and wakes the reader thread so its loop sees closed
		// and closes the source.
		closed = true;
		notifyAll();
		myThreadRead.unlock();
	}

	
	/**
	 * This thread fills the buffer with bytes read from the source
	 */
	private class ThreadRead extends Thread{
		private boolean unlocked = true;
		private Object sem = new Object();
		
		public ThreadRead(){
			super("BufferInputStream");
		}
		
		
		/**
		 * Waits once, not in a loop, so receive goes on to read after any wakeup, including one
		 * caused by close.
		 */
		private void waitIfLocked(){
			synchronized(sem){
				try{
					if ( unlocked == false ){
						sem.wait();
					}
				}
				catch(Exception e){;}
			}
		}
		
		public void lock(){
			synchronized(sem){
				unlocked = false;
			}
		}
		
		public void unlock(){
			synchronized(sem){
				if ( unlocked == false ){
					unlocked = true;
					sem.notifyAll(); // notify all
				}
			}
		}
		
		
		public void run(){
			while(!closed && !ended){
				try{
					receive();
				}
				catch(Exception e){
					synchronized (ThreadBufferInputStream.this) {
						failure = e;
						ended = true;
						ThreadBufferInputStream.this.notifyAll();
					}
				}
			}
			
			try{
				source.close();
			}catch(Exception e){;}
		}
		
		/**
		 * Reads up to a quarter of the buffer size from the source into the
		 * free part of the buffer, waiting first while the buffer is locked
		 */
		private void receive() throws IOException{
			// The default size gives at most 27000 / 4 + 1 = 6751 bytes per source read.
			int copylen = (buffer.length / 4) + 1;
			
			waitIfLocked();
			
			if(!closed){
				synchronized (ThreadBufferInputStream.this) {			
					//Calculate length will read
					if (fill <= 0) {
						// With nothing stored, both indices go back to 0 so the next read gets the
						// longest contiguous run.
						out = in = fill = 0;
						copylen = buffer.length / 4 + 1;
					} else if (in < out) {
						if (out - in < copylen) {
							copylen = out - in;
						}
					} else {
						if (buffer.length - in < copylen) {
							copylen = buffer.length - in;
						}
					}
				}
				
				//try to read in buffer
				copylen = source.read(buffer, in, copylen);
				
				if (copylen > 0) {
					synchronized (ThreadBufferInputStream.this) {
						in += copylen;
						fill += copylen;
						
						if (in >= buffer.length) {
							in = 0;
						}
						//If filled
						if (fill >= buffer.length - limitMinFree) {
							lock();
						}
						ThreadBufferInputStream.this.notifyAll();
					}
					Thread.yield();
				} else if (copylen < 0) {
					synchronized (ThreadBufferInputStream.this) {
						ended = true;
						ThreadBufferInputStream.this.notifyAll();
					}
				}
			}
		}
	}
}
