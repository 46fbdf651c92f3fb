package au.fenlaNor.Core;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Listens for client connections, spawns off PeerHandler Threads.
 * 
 * <p>
 * 
 */
public class PeerListener extends Thread {
	private Socket sClient;

	private JSCore jscCore;

	private ServerSocket ssSock;

	/**
	 * Constructor method for listening for peers on a different port.
	 * @param newJsc
	 * @param peerConnPort
	 */
	public PeerListener(JSCore newJsc, int peerConnPort) {
		jscCore = newJsc;

		try {
			ssSock = new ServerSocket(peerConnPort, 5);
			ssSock.setReuseAddress(true);
			ssSock.setSoTimeout(1000);
		} catch(Exception e) {
			System.err.println("PCL(): " + e);
		}
	}
	
	/**
	 * Constructor method to listen on the peer connection port, Globals.PEERCONNPORT
	 * @param newJsc
	 */
	public PeerListener(JSCore newJsc) {
		jscCore = newJsc;
		try {
			ssSock = new ServerSocket(Globals.PEERCONNPORT, 5);
			ssSock.setReuseAddress(true);
			ssSock.setSoTimeout(1000);
		} catch(Exception e) {
			System.err.println("PCL(): " + e);
		}
	}
	
	public void run() {
		try {
			while(!interrupted()) {
				try {
					sClient = ssSock.accept();
				}

				catch(SocketTimeoutException e) {
					continue;
				}

				PeerHandler ph = new PeerHandler(sClient, jscCore);
				ph.start();
			}
		}

		catch(Exception e) {
			System.err.println("PCL.run(): " + e);
		}

		try {
			ssSock.close();
		}

		catch(Exception e) {}
	}
}
