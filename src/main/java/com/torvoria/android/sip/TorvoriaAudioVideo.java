package com.torvoria.android.sip;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.sip.audio.AudioHandler;
import com.torvoria.android.sip.video.receiver.RtpReceiver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper around the audio handler and the RTP video receiver
 */
public class TorvoriaAudioVideo {

    /* Handlers */
	private AudioHandler audio_app = null;
    private RtpReceiver vrtp = null;
    
    /**
     * Constructor of the class
     */
    public TorvoriaAudioVideo() {
    	// This constructor always creates both handlers. The flagged constructor below may leave
    	// either one null.
    	this.vrtp = new RtpReceiver(0);
    	this.audio_app = new AudioHandler();
    }
    
    /**
     * Constructor of the class
     * @param audio
     * @param video
     */
    public TorvoriaAudioVideo(boolean audio, boolean video) {
    	// A disabled medium leaves its handler null. Every method below checks for that and
    	// returns null, -1, false or 0 instead.
    	if(video)
    		this.vrtp = new RtpReceiver(0);
    	if(audio)
    		this.audio_app = new AudioHandler();
    }
    
    /**
     * Get the local audio address
     * @return String address
     */
    public String getLocalAudioIp() {
    	return audio_app == null ? null : audio_app.getLocalIp();
    }
    
    /**
     * Get the local audio port
     * @return Integer value port
     */
    public int getLocalAudioPort() {
    	return audio_app == null ? -1 : audio_app.getLocalPort();
    }

    /**
     * Get the local video port
     * @return Integer value port
     */
    public int getLocalVideoPort() {
    	return vrtp == null ? -1 : vrtp.getLocalPort();
    }
    
    /**
     * Set the RTP video status to be active or not
     * @param value
     */
    public void setVideoActive(boolean value) {
		if(vrtp != null)
			vrtp.setActive(value);
	}
    
    /**
     * Get the RTP video status (active, paused)
     * @return The value true if the video is active, false otherwise
     */
    public boolean isVideoActive() {
    	return vrtp == null ? false : vrtp.isActive();
    }
	
    /**
     * Get the stream of the received video
     * @return The video input stream, or null if there is no video
     */
    public InputStream getVideoInputStream() {
    	return vrtp == null ? null : vrtp.getInputStream();
    }
    
    /**
     * Set the remote peer for audio and video and start the audio
     * @param audioActive
     * @param mediaAddress
     * @param audioPort
     * @param mediaCodec
     * @param videoPort
     * @param vCodec
     */
    public void launchMediaApplication
	(boolean audioActive, String mediaAddress, int audioPort, int mediaCodec, int videoPort, int vCodec) {
		Logger.getInstance().println("Audio", "launchMediaApplication");
		try {
			// The remote peer must be set before startMedia. An IOException from either audio call
			// also skips the video peer setup, since both share one try block.
			if(audio_app != null) {
				audio_app.setRemotePeer(mediaAddress, audioPort, mediaCodec);
		         audio_app.startMedia(audioActive);
			}
	        if(vrtp != null)
	        	vrtp.setRemotePeer(mediaAddress, videoPort);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Stop and release the audio and video handlers
     */
    public void closeMediaApplication() {
    	// Media is stopped before the handler is destroyed. Nulling the fields makes a second call
    	// do nothing and sends the getters to their fallback values. The handlers are not
    	// recreated afterwards.
    	if(audio_app != null) {
    		audio_app.stopMedia();
    		audio_app.destroy();
    		audio_app = null;
    	}
    	if(vrtp != null) {
    		vrtp.destroy();
    		vrtp = null;
    	}
	}
    
    /**
     * Mute or unmute the audio
     * @return The value returned by the audio handler, false if there is no audio
     */
    public boolean muteMediaApplication() {
		return audio_app == null ? false : audio_app.muteMedia();
    }
    
    /**
     * Set the speaker mode of the audio
     * @return The value returned by the audio handler, 0 if there is no audio
     */
    public int speakerMediaApplication(int audioMode) {
		return audio_app == null ? 0 : audio_app.speakerMedia(audioMode);
    }
	
}
