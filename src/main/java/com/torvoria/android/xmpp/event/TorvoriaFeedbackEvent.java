package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;
import com.torvoria.android.xmpp.iq.Feedback;

/**
 * Class providing feedback data (author, feedbackState) to the {@code Callback}(s).
 *
 */
public class TorvoriaFeedbackEvent extends TorvoriaEvent {

  private String who;
  private Feedback.State state;

  /**
   * Constructor that uses the jid of the user and its state.
   *
   * @param who: the jid of the user
   * @param state: the state of the user
   */
  public TorvoriaFeedbackEvent(String who, Feedback.State state) {
      this.who = who;
      // Feedback.State.parse maps unknown text to none, but a null state passed here stays null.
      this.state = state;
  }

  /**
   * Returns the jid of the user
   *
   * @return the jid of the user
   */
  public String getWho() {
      return who;
  }

  /**
   * Returns the state of the user
   *
   * @return the state of the user
   */
  public Feedback.State getState() {
      return state;
  }

}
