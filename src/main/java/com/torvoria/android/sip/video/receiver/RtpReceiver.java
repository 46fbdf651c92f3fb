package com.torvoria.android.sip.video.receiver;

import com.torvoria.android.helper.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import torvoria.gov.nist.jrtp.RtpErrorEvent;
import torvoria.gov.nist.jrtp.RtpException;
import torvoria.gov.nist.jrtp.RtpListener;
import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/**
 * Custom RTP receiver built on jrtp; received RTP video packets (payload type 34)
 * are reassembled into individual frames and written to a pipe, readable
 * through getInputStream()
 */
public class RtpReceiver implements RtpListener {

	// The RTP session component
	private RtpSession rtpSession = null;
	
	// Helpers to reconstruct RTP frames
	private long timpStamp = -1;
	/**
	 * -1 means no packet seen yet; the first packet seeds both timpStamp and seqnum.
	 */
	private int seqnum = -1;
	private int firstCount = 0;
	private boolean active = false;
	/**
	 * One frame is assembled here; a packet whose data would not fit is skipped, so a frame holds
	 * at most 20479 bytes.
	 */
	private byte[] currentBuffer = new byte[20480];
	private int currentLength = 0;
	private long start = 0, now = 0, firstTS = 0;
	
	// Helpers for the InputStream interface
	RtpReceiver.RtpInputStream is = null;
	PipedInputStream pis = null;
	PipedOutputStream pos = null;

	// This is meant for the receiving side of things
	public RtpReceiver(int localPort) {
		Logger.getInstance().println("RTP", "Started receiver, :" + 0);
		boolean ok = false;
		int retries = 0;
		// Up to 11 attempts (retries 0 through 10) before giving up.
		while(ok == false && retries <= 10) {
			// Port 0 lets the OS choose the port; the chosen port is read back with
			// getMyRtpRecvPort().
			try {
				// FIXME: Autobinding, does this always work?
				rtpSession = new RtpSession(InetAddress.getLocalHost(), 0);
				ok = true;
			} catch(SocketException e) {
				retries++;
				continue;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				retries++;
				continue;
			}
		}
		// When every attempt fails, rtpSession stays null and getLocalPort() returns 0.
		if(ok) {
			int localRecvPort = rtpSession.getMyRtpRecvPort();
			Logger.getInstance().println("RTP", "Bound on " + localRecvPort);
		}
		else
			Logger.getInstance().println("RTP", "Error binding, expect problems...");
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
		if(active) {
			Logger.getInstance().println("RTP", "Incoming video is now active");
			// Finally start the RTP receiver
			try {
				// The receiver starts before the keep-alive goes out, so packets the peer sends in
				// reply can be picked up.
				rtpSession.receiveRTPPackets();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (RtpException e) {
				e.printStackTrace();
			}
			// Send a RTP keep-alive packet, to show we're interested
			sendKeepAlive();
		} else {
			Logger.getInstance().println("RTP", "Incoming video is now NOT active");
			rtpSession.stopRtpPacketReceiver();
		}
	}

	// Set the Participant's RTP endpoint data
	public void setRemotePeer(String remoteAddress, int remotePort) throws IOException {
		if(rtpSession != null) {
			rtpSession.setRemoteIpAddress(remoteAddress);
			rtpSession.setRemoteRtpRecvPort(remotePort);
			Logger.getInstance().println("RTP",
					"Remote RTP peer set: " + 
					rtpSession.getRemoteIpAddress() + ":" + rtpSession.getRemoteRtpRecvPort());
			// Attach the listener for events
			rtpSession.addRtpListener(this);
		}
	}
	
	public void destroy() {
		if(rtpSession != null) {
			// Remove ourselves as a listener
			rtpSession.removeRtpListener(this);
			// Stop the thread, if this direction was active
			if(active)
				rtpSession.stopRtpPacketReceiver();
			// Shutdown the RTP session
			rtpSession.shutDown();
			rtpSession = null;
		}
	}
	
	// Helper to return the local RTP port
	public int getLocalPort() {
		return (rtpSession == null ? 0 : rtpSession.getMyRtpRecvPort());
	}
	
	// Creates the pipe on the first call; later calls return null
	public InputStream getInputStream() {
		// The pipe is created only once; it must exist before packets are written, because
		// handleRtpPacketEvent drops everything while pis or pos is null.
		if(rtpSession != null) {
			if(pis == null || pos == null) {
				pis = new PipedInputStream();
				try {
					pos = new PipedOutputStream(pis);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				return pis;
			}
		}
		return null;
	}
	
	/* Each RtpReceiver handles its own InputStream; to avoid a huge amount of
	 * reallocations, you can invoke setLocked to lock/unlock the pipe as needed
	 */
	private class RtpInputStream extends InputStream {
		/**
		 * Reads return 0 rather than -1 while locked, so readers never see end of stream.
		 */
		boolean locked = true;
		private PipedInputStream pis = null;
		
		public RtpInputStream(PipedInputStream pis) {
			this.pis = pis;
		}
		
		public void setLocked(boolean locked) {
			this.locked = locked;
		}
		
		@Override
		public int read(byte[] b, int offset, int length) throws IOException {
			return (locked ? 0 : pis.read(b, offset, length));
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			return (locked ? 0 : pis.read(b));
		}
		
		@Override
		public int read() throws IOException {
			return (locked ? 0 : pis.read());
		}
	}
	
	/* RtpListener interface */
	
	// RTP errors
	@Override
	public void handleRtpErrorEvent(RtpErrorEvent e) {
		Logger.getInstance().println("RTP", "Got RTP error: " + e);
	}

	// RTP packet received
	@Override
	public void handleRtpPacketEvent(RtpPacketEvent e) {
		RtpPacket pkt = e.getRtpPacket();
		// Check if there's a valid PipedOuputStream attached
		if(pkt != null && pis != null && pos != null) {
			// Some stuff to reconstruct the frames
			if(timpStamp == -1) {
				timpStamp = pkt.getTS();
				firstTS = pkt.getTS();
				start = System.currentTimeMillis();
			}
			if(seqnum == -1)
				seqnum = pkt.getSN() - 1;
			if(pkt.getSN() - seqnum > 1) {
				// FIXME: Gap in the sequence number, skip it
				seqnum++;
			}
			seqnum++;
			// FIXME: Only payload type 34 is handled
			if(active && pkt.getPT() == 34) {
				// A larger timestamp starts a new frame, so the buffer holds the complete previous
				// frame. Packets with an equal or smaller timestamp are appended to the current
				// one. Timestamps are compared modulo 2^32, so a wrap to 0 still counts as larger.
				if((int)(pkt.getTS() - timpStamp) > 0) {
					if(firstCount < 5)
						firstCount++;		// Ignore the first frames
					else {
						now = System.currentTimeMillis();
						// Assumes a 90 kHz RTP clock, so this converts to milliseconds: a
						// timestamp difference of 180000 gives 2000 ms, also across a wrap.
						long ellapsed = (((pkt.getTS() - firstTS) & 0xFFFFFFFFL) / 90);
						// A frame is dropped when it is under 4000 bytes and the wall clock runs
						// more than 1 s behind media time. With ellapsed 2000 and now - start
						// 3100, it is dropped.
						if(currentLength < 4000 && now - start > 1000 + ellapsed) {
							// Small frame arriving late, drop it
						} else {
							// New frame, write the current one to the pipe
							try {
								// setActive(false) can change active while a packet is being
								// handled; returning here leaves the buffer unwritten.
								if(active == false)
									return;		// Unsubscribed in the middle of this
								pos.write(currentBuffer, 0, currentLength);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						// The buffer is reset whether the frame was written or dropped.
						currentLength = 0;
					}
					timpStamp = pkt.getTS();
				}
				// Concatenate this packet's payload, skipping its 4-byte payload header
				byte[] payload = pkt.getPayload();
				// Payloads under 4 bytes are ignored, and a 4-byte payload appends nothing.
				if(payload != null && payload.length >= 4
						&& currentBuffer.length > currentLength+payload.length-4) {
					System.arraycopy(payload, 4, currentBuffer, currentLength, payload.length-4);
					currentLength += payload.length-4;
				}
			}
		}
	}

	// RTP status
	@Override
	public void handleRtpStatusEvent(RtpStatusEvent e) {
		Logger.getInstance().println("RTP", "Got RTP status: " + e);
	}

	// RTP session timeout
	@Override
	public void handleRtpTimeoutEvent(RtpTimeoutEvent e) {
		Logger.getInstance().println("RTP", "Got RTP timeout: " + e);
	}

	// Send keep-alive RTP packet, to signal we're interested in this RTP session
	private void sendKeepAlive() {
		// The keep-alive carries payload type 121, timestamp 0 and a 2-byte zero payload.
		if(active) {
			RtpPacket pkt = new RtpPacket();
			pkt.setV(2);
			pkt.setPT(121);
			pkt.setSSRC(123456789);
			pkt.setTS(0);
			byte[] payload = new byte[2];
			pkt.setPayload(payload, payload.length);
			try {
				rtpSession.sendRtpPacket(pkt);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (RtpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
