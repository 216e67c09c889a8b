package com.talvarix.bpmtap.model;

/**
 * One tap on the tap view, at the time it came in.
 */
public class Tap {

    /**
     * Fixed at construction; a Tap's time never changes.
     */
    private long timestamp;

    public Tap(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
