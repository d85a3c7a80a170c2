/*
 * Stand-in for simpleKML's Folder.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "Folder")
public class Folder extends Container {
}
