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
	private AudioHandler audioHandler = null;
    private RtpReceiver videoReceiver = null;
    
    /**
     * Constructor of the class
     */
    public TorvoriaAudioVideo() {
    	// This constructor always creates both handlers. The flagged constructor below may leave
    	// either one null.
    	this.videoReceiver = new RtpReceiver(0);
    	this.audioHandler = new AudioHandler();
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
    		this.videoReceiver = new RtpReceiver(0);
    	if(audio)
    		this.audioHandler = new AudioHandler();
    }
    
    /**
     * Get the local audio address
     * @return String address
     */
    public String getLocalAudioIp() {
    	return audioHandler == null ? null : audioHandler.getLocalIp();
    }
    
    /**
     * Get the local audio port
     * @return Integer value port
     */
    public int getLocalAudioPort() {
    	return audioHandler == null ? -1 : audioHandler.getLocalPort();
    }

    /**
     * Get the local video port
     * @return Integer value port
     */
    public int getLocalVideoPort() {
    	return videoReceiver == null ? -1 : videoReceiver.getLocalPort();
    }
    
    /**
     * Set the RTP video status to be active or not
     * @param value
     */
    public void setVideoActive(boolean value) {
		if(videoReceiver != null)
			videoReceiver.setActive(value);
	}
    
    /**
     * Get the RTP video status (active, paused)
     * @return The value true if the video is active, false otherwise
     */
    public boolean isVideoActive() {
    	return videoReceiver == null ? false : videoReceiver.isActive();
    }
	
    /**
     * Get the stream of the received video
     * @return The video input stream, or null if there is no video
     */
    public InputStream getVideoInputStream() {
    	return videoReceiver == null ? null : videoReceiver.getInputStream();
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
			if(audioHandler != null) {
				audioHandler.setRemotePeer(mediaAddress, audioPort, mediaCodec);
		         audioHandler.startMedia(audioActive);
			}
	        if(videoReceiver != null)
	        	videoReceiver.setRemotePeer(mediaAddress, videoPort);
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
    	if(audioHandler != null) {
    		audioHandler.stopMedia();
    		audioHandler.destroy();
    		audioHandler = null;
    	}
    	if(videoReceiver != null) {
    		videoReceiver.destroy();
    		videoReceiver = null;
    	}
	}
    
    /**
     * Mute or unmute the audio
     * @return The value returned by the audio handler, false if there is no audio
     */
    public boolean muteMediaApplication() {
		return audioHandler == null ? false : audioHandler.muteMedia();
    }
    
    /**
     * Set the speaker mode of the audio
     * @return The value returned by the audio handler, 0 if there is no audio
     */
    public int speakerMediaApplication(int audioMode) {
		return audioHandler == null ? 0 : audioHandler.speakerMedia(audioMode);
    }
	
}
