/*
 * Stand-in for simpleKML's Coordinate: one "lon,lat[,alt]" tuple.
 */
package com.ekito.simpleKML.model;

public class Coordinate {
	private final double longitude;
	private final double latitude;

	public Coordinate(String tupla) {
		String[] partes = tupla.split(",");
		longitude = Double.parseDouble(partes[0]);
		latitude = Double.parseDouble(partes[1]);
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
