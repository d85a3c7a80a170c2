/*
 * Pairs a status string with a list of ParadaItinerario items; both are stored and returned as
 * given, with no checks on either.
 */
package com.norvevel.dbus.clases;

import java.util.List;

public class ParadasItinerario {

    private String estado;

    private List<ParadaItinerario> lista;

    public String getEstado(){
        return this.estado;
    }
    public void setEstado(String estado){
        this.estado = estado;
    }
    public List<ParadaItinerario> getLista(){
        return this.lista;
    }
    public void setLista(List<ParadaItinerario> lista){
        this.lista = lista;
    }
}
