package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Class providing BFCP data (roomPort, userId, mediaAudio, mediaVideo) to the {@code Callback}(s).
 *
 */
public class TorvoriaBfcpEvent extends TorvoriaEvent {

  /**
   * All five values are kept as the strings received. The port is not parsed or range-checked
   * here, so a caller that needs a number must convert it and handle bad input itself.
   */
  private String port = null;
  private String userID = null;
  private String audio = null;
  private String video = null;
  private String fenlanor = null;

  /**
   * Constructor.
   *
   * @param port: the BFCP roomPort to use
   * @param userID: the BFCP userID identifying the user in the BFCP session
   * @param audio: the BFCP mediaAudio to use
   * @param video: the BFCP mediaVideo to use
   * @param fenlanor: the BFCP fenlanorSession to use
   */
  public TorvoriaBfcpEvent(String port, String userID, String audio, String video, String fenlanor) {
      // No argument is checked; any of them may be null, and its getter then returns null.
      this.port = port;
      this.userID = userID;
      this.audio = audio;
      this.video = video;
      this.fenlanor = fenlanor;
  }

  /**
   * Returns the BFCP roomPort to use
   *
   * @return the BFCP roomPort to use
   */
  public String getPort() {
      return port;
  }

  /**
   * Returns the BFCP userID identifying the user in the BFCP session
   *
   * @return the BFCP userID identifying the user in the BFCP session
   */
  public String getUserID() {
      return userID;
  }

  /**
   * Returns the BFCP mediaAudio to use
   *
   * @return the BFCP mediaAudio to use
   */
  public String getAudio() {
      return audio;
  }

  /**
   * Returns the BFCP mediaVideo to use
   *
   * @return the BFCP mediaVideo to use
   */
  public String getVideo() {
      return video;
  }

  /**
   * Returns the BFCP fenlanorSession to use
   *
   * @return the BFCP fenlanorSession to use
   */
  public String getFenlanor() {
      return fenlanor;
  }

}
