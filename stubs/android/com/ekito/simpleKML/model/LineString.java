/*
 * Stand-in for simpleKML's LineString: a line through its coordinates.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LineString")
public class LineString extends Geometry {
	@Element(name = "coordinates")
	private Coordinates coordinates;

	public Coordinates getCoordinates() {
		return coordinates;
	}
}
