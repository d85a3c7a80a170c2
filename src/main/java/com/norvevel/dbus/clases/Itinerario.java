package com.norvevel.dbus.clases;

/**
 * One direction of a line. The id travels as the idItinerario string extra.
 */
public class Itinerario {
    private String id;
    private String nombre;
    private Linea linea;

    public String getId(){
        return this.id;
    }
    public String getNombre(){
        return this.nombre;
    }
    public Linea getLinea(){
        return this.linea;
    }
}
