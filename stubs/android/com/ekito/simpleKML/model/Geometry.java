/*
 * Stand-in for simpleKML's Geometry.
 */
package com.ekito.simpleKML.model;

public abstract class Geometry {
}
