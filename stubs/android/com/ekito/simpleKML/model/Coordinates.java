/*
 * Stand-in for simpleKML's Coordinates: the text "lon,lat[,alt] lon,lat[,alt] ..." of a
 * coordinates element, as a list.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Text;

import java.util.ArrayList;
import java.util.List;

public class Coordinates {
	@Text
	private String texto;

	public List<Coordinate> getList() {
		List<Coordinate> lista = new ArrayList<Coordinate>();
		for (String tupla : texto.trim().split("\\s+"))
			lista.add(new Coordinate(tupla));
		return lista;
	}
}
