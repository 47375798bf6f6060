/*
 * A bean that Gson serializes, so its single field becomes the "pingPongTime" key of the JSON
 * text.
 */
package com.privilin.hmcp.beans;

/**
 * Reported as JSON with event 10050: the round trip of one ping2, in milliseconds.
 */
public class ReportPingPong {
    private String pingPongTime;

    public ReportPingPong(String pingPongTime) {
        this.pingPongTime = pingPongTime;
    }
}
