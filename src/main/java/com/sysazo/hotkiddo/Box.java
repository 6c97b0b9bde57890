package com.sysazo.hotkiddo;

/**
 * A set-top box from the "Devices List" answer. Only an active box can be chosen.
 */
public class Box {
    String id;
    String name;
    boolean active;

    public Box(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }
}
