// Stand-in for the conference's BFCP floor control server (RFC 4582 messages over TCP in the client's
// default RETRO framing: payload length in bytes, one-byte attribute lengths): answers Hello,
// FloorQuery, FloorRequest and FloorRelease, keeps who holds each floor and who waits for it, and
// sends a FloorStatus of every change to those who queried the floor.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FloorServer {
	/** A floor request; status 1 pending, 3 granted, 6 released. */
	private static class Req {
		long conf;
		int id, floor, user, status;
	}

	/** A client connection: the conference and user of its last message, and the floors it queried. */
	private static class Conn {
		long conf;
		int user;
		DataOutputStream out;
		Set<Integer> floors = new HashSet<>();
	}

	private final List<Conn> conns = new ArrayList<>();
	/** Open requests, in the order they came; per floor the granted one and those pending. */
	private final List<Req> reqs = new ArrayList<>();
	private int nextReq = 1;

	/** Arguments: address (127.0.0.2), port (2345). */
	public static void main(String[] args) throws Exception {
		FloorServer server = new FloorServer();
		ServerSocket ss = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 2345, 50,
				InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"));
		System.out.println("BFCP floor server up");
		while(true) {
			Socket s = ss.accept();
			new Thread(() -> server.serve(s)).start();
		}
	}

	private void serve(Socket s) {
		Conn c = new Conn();
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			c.out = new DataOutputStream(s.getOutputStream());
			synchronized(this) {
				conns.add(c);
			}
			while(true) {
				in.readByte();
				int primitive = in.readByte();
				byte[] payload = new byte[in.readUnsignedShort()];
				long conf = in.readInt() & 0xffffffffL;
				int tr = in.readUnsignedShort();
				int user = in.readUnsignedShort();
				in.readFully(payload);
				synchronized(this) {
					c.conf = conf;
					c.user = user;
					handle(c, primitive, tr, payload);
				}
			}
		} catch(IOException e) {
			// The client has gone: its requests go with it
			synchronized(this) {
				conns.remove(c);
				for(Req r : new ArrayList<>(reqs)) {
					if(r.conf == c.conf && r.user == c.user)
						release(r);
				}
			}
		}
	}

	private void handle(Conn c, int primitive, int tr, byte[] payload) {
		System.out.println("BFCP " + primitive + " from user " + c.user + " of " + c.conf);
		if(primitive == 11) {
			// HelloAck: supported primitives, then supported attributes, two bytes each
			ByteArrayOutputStream ack = new ByteArrayOutputStream();
			byte[] primitives = { 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13 };
			byte[] attributes = { 3, 5, 7, 9, 11, 13, 15, 29, 31 };
			for(byte[] list : new byte[][] { primitives, attributes }) {
				ack.write(list == primitives ? 0x17 : 0x15);
				ack.write(2 + 2 * list.length);
				for(byte b : list) {
					ack.write(0);
					ack.write(b);
				}
			}
			send(c, 12, tr, ack.toByteArray());
		} else if(primitive == 7) {
			// FloorQuery: one FloorStatus a floor, and later ones on every change
			for(int i = 0; i + 3 < payload.length; i += payload[i + 1] & 0xff) {
				if(payload[i] == 5) {
					int floor = number(payload, i);
					c.floors.add(floor);
					send(c, 8, tr, floorStatus(c.conf, floor, null));
				}
			}
		} else if(primitive == 1) {
			// FloorRequest: granted when the floor is free, else pending
			Req r = new Req();
			r.conf = c.conf;
			r.id = nextReq++;
			r.user = c.user;
			for(int i = 0; i + 3 < payload.length; i += payload[i + 1] & 0xff) {
				if(payload[i] == 5)
					r.floor = number(payload, i);
				else if(payload[i] == 3)
					r.user = number(payload, i);
			}
			r.status = holder(r.conf, r.floor) == null ? 3 : 1;
			reqs.add(r);
			send(c, 4, tr, request(r));
			changed(r);
		} else if(primitive == 2) {
			// FloorRelease of a request by its id
			for(Req r : new ArrayList<>(reqs)) {
				if(payload.length >= 4 && payload[0] == 7 && r.conf == c.conf && r.id == number(payload, 0)) {
					release(r);
					send(c, 4, tr, request(r));
				}
			}
		}
	}

	/** Ends a request; the first pending one of its floor gets the floor if it held it. */
	private void release(Req r) {
		boolean held = r.status == 3;
		r.status = 6;
		reqs.remove(r);
		changed(r);
		for(Req next : reqs) {
			if(held && next.conf == r.conf && next.floor == r.floor && next.status == 1) {
				next.status = 3;
				for(Conn c : conns) {
					if(c.conf == next.conf && c.user == next.user)
						send(c, 4, 0, request(next));
				}
				changed(next);
				break;
			}
		}
	}

	private Req holder(long conf, int floor) {
		for(Req r : reqs) {
			if(r.conf == conf && r.floor == floor && r.status == 3)
				return r;
		}
		return null;
	}

	/** Tells those who queried the request's floor. */
	private void changed(Req r) {
		for(Conn c : conns) {
			if(c.conf == r.conf && c.floors.contains(r.floor))
				send(c, 8, 0, floorStatus(r.conf, r.floor, reqs.contains(r) ? null : r));
		}
	}

	/** FLOOR-ID, then the floor's open requests (after an ended one, if given). */
	private byte[] floorStatus(long conf, int floor, Req ended) {
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		status.writeBytes(attr(5, floor));
		if(ended != null)
			status.writeBytes(request(ended));
		for(Req r : reqs) {
			if(r.conf == conf && r.floor == floor)
				status.writeBytes(request(r));
		}
		return status.toByteArray();
	}

	/** FLOOR-REQUEST-INFORMATION: OVERALL-REQUEST-STATUS (REQUEST-STATUS), FLOOR-REQUEST-STATUS, BENEFICIARY-INFORMATION. */
	private static byte[] request(Req r) {
		return attr(0x1f, r.id, attr(0x25, r.id, new byte[] { 0x0b, 4, (byte)r.status, 0 }), attr(0x23, r.floor), attr(0x1d, r.user));
	}

	/** An attribute with a 16-bit value and the given nested attributes. */
	private static byte[] attr(int type, int value, byte[]... nested) {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		int length = 4;
		for(byte[] n : nested)
			length += n.length;
		a.writeBytes(new byte[] { (byte)type, (byte)length, (byte)(value >> 8), (byte)value });
		for(byte[] n : nested)
			a.writeBytes(n);
		return a.toByteArray();
	}

	private static int number(byte[] payload, int attr) {
		return ((payload[attr + 2] & 0xff) << 8) | (payload[attr + 3] & 0xff);
	}

	/** The common header (RETRO: payload length in bytes) to the connection's conference and user. */
	private static void send(Conn c, int primitive, int tr, byte[] payload) {
		synchronized(c.out) {
			try {
				c.out.writeByte(0x20);
				c.out.writeByte(primitive);
				c.out.writeShort(payload.length);
				c.out.writeInt((int)c.conf);
				c.out.writeShort(tr);
				c.out.writeShort(c.user);
				c.out.write(payload);
				c.out.flush();
			} catch(IOException e) {
				// Gone: its reading thread ends it
			}
		}
	}
}
