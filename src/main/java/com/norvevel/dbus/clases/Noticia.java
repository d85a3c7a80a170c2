package com.norvevel.dbus.clases;

/**
 * One tweet of the dBus timeline: its text, its author and the author's picture.
 */
public class Noticia {
    private String texto;
    private String usuario;
    private String url_imagen;

    public void setTexto(String texto){
        this.texto = texto;
    }
    public String getTexto(){
        return this.texto;
    }
    public void setUsuario(String usuario){
        this.usuario = usuario;
    }
    public void setUrl_imagen(String url_imagen){
        this.url_imagen = url_imagen;
    }
}
