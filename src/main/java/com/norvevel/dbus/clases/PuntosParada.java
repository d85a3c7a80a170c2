/*
 * Pairs a status string with a list of ParadaNueva items; setters store the given references and
 * getters return them unchanged.
 */
package com.norvevel.dbus.clases;

import java.util.List;

public class PuntosParada {

    private String estado;

    private List<ParadaNueva> lista;

    public String getEstado(){
        return this.estado;
    }
    public void setEstado(String estado){
        this.estado = estado;
    }
    public List<ParadaNueva> getLista(){
        return this.lista;
    }
    public void setLista(List<ParadaNueva> lista){
        this.lista = lista;
    }
}
