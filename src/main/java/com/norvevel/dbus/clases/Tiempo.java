package com.norvevel.dbus.clases;

/**
 * One arrival at a stop: the itinerary that arrives and the minutes left.
 */
public class Tiempo {
    private Itinerario itinerario;
    private Integer minutos;

    public Itinerario getItinerario(){
        return this.itinerario;
    }
    public Integer getMinutos(){
        return this.minutos;
    }
}
