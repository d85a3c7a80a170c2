package com.norvevel.dbus.clases;

import java.util.List;

/**
 * The arrivals at one stop.
 */
public class TiemposLlegada {
    private List<Tiempo> tiempos;

    public List<Tiempo> getTiempos(){
        return this.tiempos;
    }
}
