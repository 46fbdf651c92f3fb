/*
 * Wraps one Whiteboard payload as a TorvoriaEvent, so it can be passed to XmppListener.onEvent;
 * getWhiteboard returns the same reference the constructor received.
 */
package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.iq.Whiteboard;

public class TorvoriaWhiteboardEvent  extends TorvoriaEvent  {

  // Whiteboard data
  private Whiteboard wb = null;

  /**
   * Constructor.
   *
   */
  public TorvoriaWhiteboardEvent(Whiteboard wb) {
    this.wb = wb;
  }

  /**
   * Get the whiteboard
   *
   */
  public Whiteboard getWhiteboard() {
    return wb;
  }

}
