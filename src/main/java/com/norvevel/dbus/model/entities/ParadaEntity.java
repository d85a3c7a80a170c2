/*
 * Maps one bus stop to a row of table tParadasFavoritas, with three required columns for its code,
 * title and lines.
 */
package com.norvevel.dbus.model.entities;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.Table;
import com.mobandme.ada.annotations.TableField;

@Table(name="tParadasFavoritas")
public class ParadaEntity extends Entity {
    /**
     * Each field starts as an empty string, not null, so a new entity already has a value for
     * every required column.
     */
    @TableField(name="codParada", datatype = 6, required = true)
    public String CodParada="";

    @TableField(name="titParada", datatype = 6, required = true)
    public String TituloParada="";

    @TableField(name="lineas", datatype = 6, required = true)
    public String Lineas="";
}
