/*
 * Data holder for a channel: its id, name, zap number, logo, list of events and an allowed flag.
 * The no-argument constructor gives an empty channel that is not allowed, while the full
 * constructor marks the channel allowed and keeps the given list.
 */
package com.sysazo.hotkiddo;

import java.util.ArrayList;
import java.util.Date;

public class Channel {
    String id;
    String name;
    Integer zapNumber;
    String logoUrl;
    ArrayList<Event> events;
    boolean allowed;

    public Channel(){
        id = "";
        name = "";
        zapNumber = 0;
        logoUrl = "";
        events = new ArrayList<Event>();
        allowed = false;
    }


    public Channel(String id, String name, Integer zapNumber, String logoUrl, ArrayList<Event> events){
        this.id = id;
        this.name = name;
        this.zapNumber = zapNumber;
        this.logoUrl = logoUrl;
        this.events = events;
        this.allowed = true;
    }

    public void cleanupEvents(){
        ArrayList<Event> tmp = new ArrayList<>();
        for(int i = 0; i < events.size(); i++){
            // Keeps only events ending after the current time, so an event ending exactly now is
            // dropped; the list is replaced rather than edited in place.
            if(events.get(i).endTime.after(new Date())){
                tmp.add(events.get(i));
            }
        }
        this.events = tmp;
    }
}
