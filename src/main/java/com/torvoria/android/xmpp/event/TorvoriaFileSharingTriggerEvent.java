package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Class providing file data (sharedBy, fileDesc, fileSize, fileUri) to the {@code Callback}(s).
 *
 */
public class TorvoriaFileSharingTriggerEvent extends TorvoriaEvent {

  private String sharedBy;
  private String name;
  /**
   * The size is a string taken as given; nothing here parses it or fixes its unit.
   */
  private String size;
  private String url;

  /**
   * Constructor.
   *
   * @param sharedBy: the jid of the participant sharing the file
   * @param name: the name of the file
   * @param size: the size of the file
   * @param url: the URL to fetch the file
   */
  public TorvoriaFileSharingTriggerEvent(String sharedBy, String name, String size, String url) {
      // All four values are stored without checks and may be null.
      this.sharedBy = sharedBy;
      this.name = name;
      this.size = size;
      this.url = url;
  }

  /**
   * Returns the jid of the participant sharing the file
   *
   * @return the jid of the participant sharing the file
   */
  public String getSharedBy() {
      return sharedBy;
  }

  /**
   * Returns the name of the file
   *
   * @return the name of the file
   */
  public String getName() {
      return name;
  }

  /**
   * Returns the size of the file
   *
   * @return the size of the file
   */
  public String getSize() {
      return size;
  }

  /**
   * Returns the URL to fetch the file
   *
   * @return the URL to fetch the file
   */
  public String getUrl() {
      return url;
  }

}
