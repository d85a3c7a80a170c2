/*
 * Stand-in for simpleKML's Container: a feature holding Folders and Placemarks, in file order.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

import java.util.List;

public abstract class Container extends Feature {
	@ElementListUnion({
			@ElementList(entry = "Folder", type = Folder.class, inline = true, required = false),
			@ElementList(entry = "Placemark", type = Placemark.class, inline = true, required = false)})
	private List<Feature> featureList;

	public List<Feature> getFeatureList() {
		return featureList;
	}
}
