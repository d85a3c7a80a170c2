package com.norvevel.dbus.clases;

import java.util.List;

/**
 * A line's itineraries as the dBus service returns them.
 */
public class ItinerariosLinea {
    private List<Itinerario> lista;

    public List<Itinerario> getLista(){
        return this.lista;
    }
}
