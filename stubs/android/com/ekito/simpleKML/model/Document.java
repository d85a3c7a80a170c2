/*
 * Stand-in for simpleKML's Document.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "Document")
public class Document extends Container {
}
