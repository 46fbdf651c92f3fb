package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Event carrying the port used for the FenlaNor offer.
 *
 */
public class TorvoriaFenlanorEvent extends TorvoriaEvent {

  /**
   * Zero is only the field default; the constructor always overwrites it and makes no range check.
   */
  private int port = 0;

  /**
   * Constructor.
   *
   * @param port: the port that is used to send the FenlaNor offer
   */
  public TorvoriaFenlanorEvent(int port) {
      this.port = port;
  }

  /**
   * Returns the port that is used to send the FenlaNor offer
   *
   * @return the port that is used to send the FenlaNor offer
   */
  public int getPort() {
      return port;
  }

}
