/*
 * Stand-in for simpleKML's Serializer (simpleKML is not served): reads a KML file into the model
 * classes, handing the XML parsing on to simple-xml.
 */
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Kml;

import org.simpleframework.xml.core.Persister;

import java.io.File;

public class Serializer {
	public Kml read(File file) throws Exception {
		// Not strict: KML elements the model doesn't hold are skipped.
		return new Persister().read(Kml.class, file, false);
	}
}
