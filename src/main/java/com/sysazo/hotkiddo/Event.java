/*
 * One scheduled programme with start and end times and a poster URL. isOn tests whether now falls
 * strictly between the two times.
 */
package com.sysazo.hotkiddo;

import java.util.Date;

public class Event {
    String id;
    String name;
    String posterUrl;
    Date startTime;
    Date endTime;
    boolean allowed;

    /**
     * Both times default to construction time, so isOn is false for a default event.
     */
    public Event() {
        this.id = "";
        this.name = "";
        this.posterUrl = "";
        this.startTime = new Date();
        this.endTime = new Date();
        this.allowed = false;
    }

    public Event(String id, String name, Date startTime, Date endTime, String posterUrl) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.posterUrl = posterUrl;
        this.allowed = true;
    }

    public boolean isOn() {
        Date now = new Date();
        // Both bounds are strict, so an event is not on at the exact start or end instant.
        return startTime.before(now) && endTime.after(now);
    }
}
