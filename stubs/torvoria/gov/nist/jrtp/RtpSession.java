/* Stands in for the RTP library (gov.nist jrtp), which no registry serves. */
package torvoria.gov.nist.jrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An RTP session on one UDP socket, which both sends to the remote peer and receives. Received
 * packets go to the listeners on a receiving thread. No STUN is done.
 */
public class RtpSession {
	private final DatagramSocket socket;
	private String remoteIpAddress = null;
	private int remoteRtpRecvPort = -1;
	private final CopyOnWriteArrayList<RtpListener> listeners = new CopyOnWriteArrayList<RtpListener>();
	/* The current receiving thread; a thread that is no longer this one ends */
	private volatile Thread receiver = null;

	/* Binds the socket (port 0: any free port) */
	public RtpSession(InetAddress myIpAddress, int myRtpRecvPort) throws SocketException {
		socket = new DatagramSocket(myRtpRecvPort, myIpAddress);
	}

	public void setRemoteIpAddress(String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}

	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public void setRemoteRtpRecvPort(int remoteRtpRecvPort) {
		this.remoteRtpRecvPort = remoteRtpRecvPort;
	}

	public int getRemoteRtpRecvPort() {
		return remoteRtpRecvPort;
	}

	public int getMyRtpRecvPort() {
		return socket.getLocalPort();
	}

	public boolean isStunDone() {
		return false;
	}

	public boolean isStunSuccessful() {
		return false;
	}

	public String getStunPublicRtpIp() {
		return null;
	}

	public int getStunPublicRtpPort() {
		return -1;
	}

	public void addRtpListener(RtpListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeRtpListener(RtpListener listener) {
		listeners.remove(listener);
	}

	/* Starts the receiving thread and returns */
	public synchronized void receiveRTPPackets() throws SocketException, RtpException {
		if(socket.isClosed())
			throw new RtpException("RTP session is shut down");
		if(receiver != null)
			return;
		// The timeout lets a stopped thread notice that it is no longer the receiver
		socket.setSoTimeout(200);
		receiver = new Thread("RTP receiver :" + getMyRtpRecvPort()) {
			@Override
			public void run() {
				for(RtpListener listener : listeners)
					listener.handleRtpStatusEvent(new RtpStatusEvent("RTP receiver started on port " + getMyRtpRecvPort()));
				byte[] buffer = new byte[65536];
				while(receiver == this) {
					DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(datagram);
						if(receiver != this)
							break;
						RtpPacketEvent event = new RtpPacketEvent(new RtpPacket(datagram.getData(), datagram.getLength()));
						for(RtpListener listener : listeners)
							listener.handleRtpPacketEvent(event);
					} catch(SocketTimeoutException e) {
						continue;
					} catch(RtpException e) {
						for(RtpListener listener : listeners)
							listener.handleRtpErrorEvent(new RtpErrorEvent(e));
					} catch(IOException e) {
						if(receiver == this)
							for(RtpListener listener : listeners)
								listener.handleRtpErrorEvent(new RtpErrorEvent(e));
						break;
					}
				}
				for(RtpListener listener : listeners)
					listener.handleRtpStatusEvent(new RtpStatusEvent("RTP receiver stopped"));
			}
		};
		receiver.start();
	}

	/* Stops the receiving thread; receiveRTPPackets may start a new one */
	public synchronized void stopRtpPacketReceiver() {
		receiver = null;
	}

	public void shutDown() {
		stopRtpPacketReceiver();
		socket.close();
	}

	/* Sends the packet to the remote address and port */
	public void sendRtpPacket(RtpPacket rtpPacket) throws RtpException, IOException {
		if(remoteIpAddress == null || remoteRtpRecvPort <= 0)
			throw new RtpException("No remote RTP peer set");
		byte[] data = rtpPacket.getData();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteIpAddress), remoteRtpRecvPort));
	}
}
