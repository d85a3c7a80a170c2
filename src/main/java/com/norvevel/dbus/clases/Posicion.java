package com.norvevel.dbus.clases;

/**
 * Latitude and longitude of a stop, in degrees.
 */
public class Posicion {
    private double lat;
    private double lon;

    public double getLat(){
        return this.lat;
    }
    public double getLon(){
        return this.lon;
    }
}
