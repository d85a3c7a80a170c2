package com.norvevel.dbus.clases;

/**
 * A stop with its position, as listed by the dBus service's stop points.
 */
public class ParadaNueva {
    private ParadaItinerario parada;
    private Posicion pos;

    public ParadaItinerario getParada(){
        return this.parada;
    }
    public Posicion getPos(){
        return this.pos;
    }
}
