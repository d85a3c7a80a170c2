package com.norvevel.dbus.clases;

/**
 * A bus line as the dBus service names it inside an itinerary.
 */
public class Linea {
    private String cod;

    public String getCod(){
        return this.cod;
    }
}
