/*
 * Carries one arrival prediction for a stop: the line code, the destination name and the estimated
 * minutes. Setters fill the fields and getters read them back unchanged.
 */
package com.norvevel.dbus.clases;

public class DetallesTiempoLlegada {
    private String destino;
    /**
     * Boxed Integer, so it stays null until set.
     */
    private Integer tiempoEstimado;
    private String idLinea;

	public void setDestino (String destino){
        this.destino = destino;
    }
    public String getDestino(){
        return this.destino;
    }

    public void setTiempoEstimado (Integer tiempoEstimado){
        this.tiempoEstimado = tiempoEstimado;
    }
    public Integer getTiempoEstimado(){
        return this.tiempoEstimado;
    }
    public void setIdLinea(String idLinea){
        this.idLinea = idLinea;
    }
    public String getIdLinea(){
        return this.idLinea;
    }
}
