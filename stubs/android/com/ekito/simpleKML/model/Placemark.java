/*
 * Stand-in for simpleKML's Placemark: a feature with geometries, of which only LineStrings are
 * read.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "Placemark")
public class Placemark extends Feature {
	@ElementList(entry = "LineString", type = LineString.class, inline = true, required = false)
	private List<Geometry> geometryList;

	public List<Geometry> getGeometryList() {
		return geometryList;
	}
}
