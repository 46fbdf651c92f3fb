package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.iq.HtmlEdit;

/**
 * data1 and data2 are optional and may be null when the action takes fewer parameters.
 */
public class TorvoriaWysiwygEvent extends TorvoriaEvent {

  // Edit operation data
  private HtmlEdit.Action what = null;
  private String data1 = null;
  private String data2 = null;

  /**
   * Constructor.
   *
   */
  public TorvoriaWysiwygEvent(HtmlEdit.Action what, String data1, String data2) {
    this.what = what;
    this.data1 = data1;
    this.data2 = data2;
  }

  /**
   * Get the action
   *
   */
  public HtmlEdit.Action getWhat() {
    return what;
  }

  /**
   * Get the first operation parameter, if supported/necessary.
   *
   */
  public String getData1() {
    return data1;
  }

  /**
   * Get the second operation parameter, if supported/necessary.
   *
   */
  public String getData2() {
    return data2;
  }

}
