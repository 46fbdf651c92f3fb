package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Class providing information about the presentation data to the {@code Callback}(s).
 *
 */
public class TorvoriaPresentationTriggerEvent extends TorvoriaEvent {

    private String id;
    /**
     * The slide is an int taken as given with no range check; sender and receiver must agree on
     * whether numbering starts at zero or one.
     */
    private int slide;
    private String url;
    private String presenter;
    private String scribe;

    /**
     * Constructor
     *
     * @param id the id of the current session
     * @param slide the slide number that must be displayed
     * @param url the direct URL of the presentation's session
     * @param presenter the presenter of the conversation
     * @param scribe the scribe of the conversation
     */
    public TorvoriaPresentationTriggerEvent(String id, int slide, String url, String presenter, String scribe) {
        // All five fields are stored without checks. Any string may be null, since nothing here
        // rejects it.
        this.id = id;
        this.slide = slide;
        this.url = url;
        this.presenter = presenter;
        this.scribe = scribe;
    }

    /**
     * Get the id of the current session
     *
     * @return id the id of the current session
     */
    public String getId() {
        return id;
    }

    /**
     * Get the slide number that must be displayed
     *
     * @return slide the slide number that must be displayed
     */
    public int getSlide() {
        return slide;
    }

    /**
     * Get the direct URL of the presentation's session
     *
     * @return url the direct URL of the presentation's session
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the presenter of the conversation
     *
     * @return presenter the presenter of the conversation
     */
    public String getPresenter() {
        return presenter;
    }

    /**
     * Get the scribe of the conversation
     *
     * @return scribe the scribe of the conversation
     */
    public String getScribe() {
        return scribe;
    }

}
