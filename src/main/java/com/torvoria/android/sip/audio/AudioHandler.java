package com.torvoria.android.sip.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.sip.Receiver;
import com.torvoria.android.sip.audio.codecs.AlawCodec;
import com.torvoria.android.sip.audio.codecs.GsmCodec;
import com.torvoria.android.sip.audio.codecs.UlawCodec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import torvoria.gov.nist.jrtp.RtpErrorEvent;
import torvoria.gov.nist.jrtp.RtpException;
import torvoria.gov.nist.jrtp.RtpListener;
import torvoria.gov.nist.jrtp.RtpPacket;
import torvoria.gov.nist.jrtp.RtpPacketEvent;
import torvoria.gov.nist.jrtp.RtpSession;
import torvoria.gov.nist.jrtp.RtpStatusEvent;
import torvoria.gov.nist.jrtp.RtpTimeoutEvent;

/**
 * Bridges the device audio and one RTP session: a recorder thread and a 40 ms sender timer handle
 * the outgoing side, and RTP listener callbacks plus a 20 ms player timer handle the incoming
 * side.
 */
public class AudioHandler implements RtpListener {
	/* RTP payload types */
	private static final int PT_PCMU = 0;
	private static final int PT_GSM = 3;
	private static final int PT_PCMA = 8;

	private RtpSession rtp = null;					/* RTP session */
	private boolean working = false;				/* Whether the audio thread is up and running */
	private Thread recorder = null;					/* AudioRecord thread */
	private Thread receiver = null;					/* RTP receiver thread */
	private Timer sender = null;					/* RTP sender thread */
	private Timer player = null;					/* AudioTrack thread */
	private boolean muted = false;					/* Whether input audio is muted */

	/* Constructor */
	public AudioHandler() {
		/* Create a random RTP session: retry up to 10 times in case of failures */
		boolean created = false;
		// The loop runs while count <= 10, so it makes at most 11 attempts. Port 0 lets the RTP
		// session bind to any free local port.
		int count = 0;
		while(!created && count <= 10) {
			try {
				rtp = new RtpSession(InetAddress.getLocalHost(), 0);
				created = true;
				break;
			} catch (SocketException e) {
				count++;
				continue;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				count++;
				continue;
			}
		}
		/* Check if the creation was successful */
		if(created)
			Logger.getInstance().println("Audio", "AudioHandler created on port " + getLocalPort());
		else
			Logger.getInstance().println("Audio", "Error binding AudioHandler, expect problems..");
	}

	/* Method to set the remote peer details */
	public void setRemotePeer(String remoteAddress, int remotePort, int audioCodec) throws IOException {
		/* Make sure the session has been created successfully */
		if(rtp != null) {
			/* Indicate the remote address and port */
			rtp.setRemoteIpAddress(remoteAddress);
			rtp.setRemoteRtpRecvPort(remotePort);
			Logger.getInstance().println("Audio", "Remote RTP peer set: " + rtp.getRemoteIpAddress() + ":" + rtp.getRemoteRtpRecvPort());
			this.audioCodec = audioCodec;
			if(audioCodec == PT_GSM) {
				gsmCodec = new GsmCodec();
				Logger.getInstance().println("Audio", "  -- Audio codec is gsm");
			} else if(audioCodec == PT_PCMU) {
				Logger.getInstance().println("Audio", "  -- Audio codec is mu-law");
			} else if(audioCodec == PT_PCMA) {
				Logger.getInstance().println("Audio", "  -- Audio codec is a-law");
			}
			/* Attach a listener for RTP packets */
			rtp.addRtpListener(this);
		}
	}

	/* Methods to retrieve the local RTP details */
	public String getLocalIp() {
		// Returns null unless STUN has completed successfully, because only then is a public
		// address known.
		return (rtp != null && rtp.isStunDone() && rtp.isStunSuccessful() ? rtp.getStunPublicRtpIp() : null);
	}
	public int getLocalPort() {
		// Returns -1 when there is no session. Otherwise it prefers the STUN public port and falls
		// back to the locally bound receive port.
		return (rtp == null ? -1 : (rtp.isStunDone() && rtp.isStunSuccessful() ? rtp.getStunPublicRtpPort() : rtp.getMyRtpRecvPort()));
	}

	/* Method to stop the RTP session and destroy it */
	public void destroy() {
		if(rtp != null) {
			if(working) {
				/* Stop the RTP packet receiver */
				working = false;
				// Clearing working first lets the receiver thread's wait loop exit once the packet
				// receiver has stopped.
				rtp.stopRtpPacketReceiver();
			}
			/* Remove the RTP listener and shut down the RTP session */
			rtp.removeRtpListener(this);
			rtp.shutDown();
			// Nulling the session makes any later call to destroy a no-op.
			rtp = null;
		}
	}

	private int audioCodec = PT_PCMU;
	private GsmCodec gsmCodec = null;

	private Vector<short[]> listRecord = null;
	private AudioRecord record = null;
	private boolean firstRecord = false;
	private byte[] encoded = null;
	private long timestamp = 0;
	/**
	 * The random SSRC stays fixed for the lifetime of this handler.
	 */
	private long ssrc = Math.abs(new Random().nextInt());
	private int sn = 1;
	private int tot = 0;
	private int recordedLength = 0, payloadLength = 0;

	private int speakermode = -1;
	private int volume = -1;
	private AudioManager am = null;

	/* Method to start the local audio device and send/receive RTP (depending on the audio mode) */
	public boolean startMedia(boolean sendrecv) {
		/* Set the audio mode */
		speakerMedia(AudioManager.MODE_IN_CALL);
		working = true;

		// When sendrecv is false, nothing is captured or sent, but incoming audio is still
		// received and played.
		if(sendrecv) {
			/* Create a new thread that reads from the AudioRecord object and adds the buffer to a vector */
			if(audioCodec == PT_GSM) {
				/* 66 bytes per packet when using gsm */
				encoded = new byte[66];
			} else {
				/* Others are just 320 */
				encoded = new byte[320];
			}
			listRecord = new Vector<short[]>();
			recorder = new Thread() {
				@Override
				public void run() {
					/* Initialize the recorder */
					Logger.getInstance().println("Audio", "Recorder thread started");
					// When muted, this one shared silent buffer is queued on every read in place
					// of the microphone data.
					short[] zeroes = new short[320];
					int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					Logger.getInstance().println("Audio", "minBufferSize=" + minBufferSize);
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					/* Start recording and grab buffers from the AudioRecord (320 samples) */
					record.startRecording();
					// At 8000 Hz, 320 samples take 40 ms, which matches the sender period of 40
					// ms.
					while(working) {
						short[] buffer = new short[320];
						recordedLength = record.read(buffer, 0, buffer.length);
						// This re-check after the blocking read keeps a buffer captured during
						// shutdown from being queued.
						if(!working)
							return;
						/* If muted, add zeroes instead */
						if(muted && listRecord != null)
							listRecord.add(zeroes);
						else
							listRecord.add(buffer);
					}
					Logger.getInstance().println("Audio", "Recorder thread ended");
				}
			};
			recorder.start();
			firstRecord = true;

			/* Create a new thread to read the AudioRecord buffers and send the audio to the remote peer via RTP */
			sender = new Timer();
			sender.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// A Timer runs its tasks on a thread it creates itself, so the priority can
					// only be raised from inside the first run.
					if(firstRecord) {
						firstRecord = false;
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					}
					if(working) {
						short[] buffer = null;
						/* Take next available buffer */
						if (listRecord.size() == 0) {
							// If nothing has been captured yet, silence is sent instead, so the
							// timestamp and sequence number still advance.
							buffer = new short[320];
						} else {
							buffer = listRecord.remove(0);
						}
						/* Encode the buffer before sending it */
						if (audioCodec != PT_GSM) {
							if(audioCodec == PT_PCMU) {
								for(int i=0; i<buffer.length; i++)
									encoded[i] = UlawCodec.encodeFast(buffer[i]);
							} else if(audioCodec == PT_PCMA) {
								for(int i=0; i<buffer.length; i++)
									encoded[i] = AlawCodec.encodeFast(buffer[i]);
							}
						} else {
							/* Two GSM frames of 160 samples */
							gsmCodec.encode(buffer, encoded);
						}
						/* Send the encoded buffer via RTP */
						payloadLength = encoded.length;
						// This subclass sets the sequence number from this handler's own counter.
						RtpPacketSN rtpPacket = new RtpPacketSN();
						rtpPacket.setV(2);
						rtpPacket.setPT(audioCodec);
						rtpPacket.setSSRC(ssrc);
						rtpPacket.setTS(timestamp);
						// The RTP timestamp counts samples, so it grows by 320 per packet.
						timestamp += buffer.length;
						rtpPacket.setSN(sn);
						sn = sn + 1;
						rtpPacket.setPayload(encoded, payloadLength);
						try {
							rtp.sendRtpPacket(rtpPacket);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (RtpException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 40);
		}

		listPlay = new Vector<short[]>();

		/* Create a new thread that starts the RTP receiver */
		receiver = new Thread() {
			@Override
			public void run() {
				/* Start the RTP receiving */
				Logger.getInstance().println("Audio", "Receiver thread started");
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				decoded = new short[160];
				decodedBytes = new byte[320];
				try {
					rtp.receiveRTPPackets();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (RtpException e) {
					e.printStackTrace();
				}
				// This loop keeps the thread alive until stopMedia clears working, polling once a
				// second. As a result, the 1 s join in stopMedia may wait for up to a full sleep.
				while(working) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.getInstance().println("Audio", "Receiver thread ended");
			}
		};
		receiver.start();
		firstPlay = true;

		/* Play the received buffers on the speaker */
		player = new Timer();
		player.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(firstPlay) {
					firstPlay = false;
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					/* Get some stuff needed to manage the playback */
					am = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
					volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					speakermode = AudioManager.MODE_IN_CALL;
					track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
							AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
				}
				// Runs every 20 ms and plays at most one queued buffer per tick.
				if(working && listPlay.size() != 0) {
					short[] b = listPlay.remove(0);
					track.write(b, 0, b.length);
					track.play();
				}
			}
		}, 0, 20);

		/* The operation is fine */
		return true;
	}

	/* Method to stop the local audio device and/or RTPs */
	public void stopMedia() {
		Logger.getInstance().println("Audio", "Stopping audio");
		speakerMedia(AudioManager.MODE_IN_CALL);
		working = false;
		/* Stop the sender */
		if(sender != null)
			sender.cancel();
		/* Stop the player */
		if(player != null)
			player.cancel();
		/* Stop the recorder */
		if(recorder != null) {
			try {
				// Waits up to 1 s for the recorder to finish its current read before the
				// AudioRecord is stopped and released below.
				recorder.join(1000);
				if(recorder.isAlive())
					recorder.interrupt();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(record != null) {
			Logger.getInstance().println("Audio", "Stopping AudioRecord...");
			record.stop();
			record.release();
			Logger.getInstance().println("Audio", "... AudioRecord released");
		}
		/* Stop the receiver */
		if(receiver != null) {
			try {
				receiver.join(1000);
				if(receiver.isAlive())
					receiver.interrupt();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(track != null) {
			Logger.getInstance().println("Audio", "Stopping AudioTrack...");
			track.stop();
			track.release();
			track = null;
			Logger.getInstance().println("Audio", "... AudioTrack released");
		}
		gsmCodec = null;
	}

	/* Method to mute the local audio device */
	public boolean muteMedia() {
		muted = !muted;
		return muted;
	}

	/* Method to switch between headset/earpiece and speaker */
	public int speakerMedia(int speakerMode) {
		/* Switch between using the helmet (and earpiece) and the speaker */
		AudioManager audio = (AudioManager)Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		/* Do the switch */
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			// On SDK 5 and later, the speakerphone is enabled only when MODE_NORMAL is passed.
			// startMedia and stopMedia pass MODE_IN_CALL, which turns it off. Older SDKs set the
			// mode directly instead.
			audio.setSpeakerphoneOn(speakerMode == AudioManager.MODE_NORMAL);
		} else {
			audio.setMode(speakerMode);
		}
		return speakerMode;
	}

	/* Handler of RTP error events */
	@Override
	public void handleRtpErrorEvent(RtpErrorEvent rtpEvent) {
		Logger.getInstance().println("Audio", "Got RTP error: " + rtpEvent);
	}
	/* Handler of RTP packets */
	private AudioTrack track = null;
	private short[] decoded = null;
	private byte[] decodedBytes = null;
	private long before = 0;
	private long now = 0;
	private long lastReceivedTimestamp = 0;
	private boolean firstPlay = false;
	private Vector<short[]> listPlay = null;
	@Override
	public void handleRtpPacketEvent(RtpPacketEvent rtpEvent) {
		/* Get the RTP packet */
		RtpPacket pkt = rtpEvent.getRtpPacket();
		if(pkt != null) {
			/* Get Payload */
			byte[] encoded = pkt.getPayload();
			if(lastReceivedTimestamp == -1) {
				lastReceivedTimestamp = pkt.getTS();
				before = System.currentTimeMillis();
			}
			now = System.currentTimeMillis();
			// At 8000 Hz there are 8 timestamp ticks per ms. For example, a delta of 320 ticks
			// gives 40 ms.
			long mediaMs = (pkt.getTS() - lastReceivedTimestamp) / 8;

			// If the wall-clock gap exceeds 1 s plus the media time elapsed, the packet is dropped
			// and the reference point is reset to it.
			if(now - before > 1000 + mediaMs) {
				before = now;
				lastReceivedTimestamp = pkt.getTS();
			} else {
				before = now;
				lastReceivedTimestamp = pkt.getTS();
				/* Save the Payload as an AudioTrack buffer */
				if(audioCodec != PT_GSM) {
					if(audioCodec == PT_PCMU) {
						// Each payload byte decodes to one sample.
						short[] buffer = new short[encoded.length];
						for(int i=0; i<encoded.length; i++)
							buffer[i] = UlawCodec.decodeFast(encoded[i]);
						listPlay.add(buffer);
						return;
					} else if(audioCodec == PT_PCMA) {
						short[] buffer = new short[encoded.length];
						for(int i=0; i<encoded.length; i++)
							buffer[i] = AlawCodec.decodeFast(encoded[i]);
						listPlay.add(buffer);
						return;
					}
				} else {
					// Each 33-byte GSM frame decodes to 160 samples; stopMedia drops the codec
					GsmCodec gsm = gsmCodec;
					if(gsm != null)
						listPlay.add(gsm.decode(encoded));
				}
			}
		}
	}
	/* Handler of RTP status events */
	@Override
	public void handleRtpStatusEvent(RtpStatusEvent rtpEvent) {
		Logger.getInstance().println("Audio", "Got RTP status: " + rtpEvent);
	}
	/* Handler of RTP timeout events */
	@Override
	public void handleRtpTimeoutEvent(RtpTimeoutEvent rtpEvent) {
		Logger.getInstance().println("Audio", "Got RTP timeout: " + rtpEvent);
	}

	private static class AdjustableBufferPipedInputStream extends PipedInputStream {
		public AdjustableBufferPipedInputStream(int bufSize) {
			super();
			// Replaces the default buffer of PipedInputStream with one of the requested size.
			buffer = new byte[bufSize];
		}
	}

	private class RtpPacketSN extends RtpPacket {
		@Override
		public void setSN(int n) {
			SN = n;
		}
	}
}
