package com.norvevel.dbus.clases;

/**
 * A stop of an itinerary: its code, kept as a string, and its name.
 */
public class ParadaItinerario {
    private String cod;
    private String desc;

    public String getCod(){
        return this.cod;
    }
    public String getDesc(){
        return this.desc;
    }
}
