package com.torvoria.android.xmpp.event;

import com.torvoria.android.xmpp.TorvoriaEvent;

/**
 * Class providing preloading information (page, baseUrl) to the {@code Callback}(s).
 *
 */
public class TorvoriaPresentationPreloadedEvent extends TorvoriaEvent {

    private String baseUrl;
    /**
     * No check is made, so a zero or negative count passes through unchanged.
     */
    private int num;

    /**
     * Constructor
     *
     * @param baseUrl the base URL of the preloaded presentation
     * @param num the number of pages that have been preloaded
     */
    public TorvoriaPresentationPreloadedEvent(String baseUrl, int num) {
        // The base URL is stored as given and may be null.
        this.baseUrl = baseUrl;
        this.num = num;
    }

    /**
     * Get the base URL of the preloaded presentation
     *
     * @return baseUrl the base URL of the preloaded presentation
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Get the number of pages that have been preloaded
     *
     * @return num the number of pages that have been preloaded
     */
    public int getNum() {
        return num;
    }

}
