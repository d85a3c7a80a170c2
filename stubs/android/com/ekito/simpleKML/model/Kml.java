/*
 * Stand-in for simpleKML's Kml: the root of a KML file, holding its Document.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "kml")
public class Kml {
	@Element(name = "Document", type = Document.class)
	private Feature feature;

	public Feature getFeature() {
		return feature;
	}
}
