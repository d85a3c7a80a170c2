/*
 * Stand-in for simpleKML's Feature: a Document, Folder or Placemark.
 */
package com.ekito.simpleKML.model;

public abstract class Feature {
}
