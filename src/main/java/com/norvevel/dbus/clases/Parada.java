package com.norvevel.dbus.clases;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop as a list row: a favourite (tipo 0) or a stop near the user (tipo 1), which also has its
 * map marker. Position is kept as text, as the old API sends it.
 */
public class Parada {
    private int cod;
    private String nombre;
    private String latitud;
    private String longitud;
    private List<String> lineas = new ArrayList<String>();
    private int tipo;
    private Marker marker;

    public void setCod(int cod){
        this.cod = cod;
    }
    public int getCod(){
        return this.cod;
    }
    public void setNombre(String nombre){
        this.nombre = nombre;
    }
    public String getNombre(){
        return this.nombre;
    }
    public void setLatitud(String latitud){
        this.latitud = latitud;
    }
    public String getLatitud(){
        return this.latitud;
    }
    public void setLongitud(String longitud){
        this.longitud = longitud;
    }
    public String getLongitud(){
        return this.longitud;
    }
    public void addLinea(String linea){
        this.lineas.add(linea);
    }
    public void setTipo(int tipo){
        this.tipo = tipo;
    }
    public int getTipo(){
        return this.tipo;
    }
    public void setMarker(Marker marker){
        this.marker = marker;
    }
    public Marker getMarker(){
        return this.marker;
    }
}
