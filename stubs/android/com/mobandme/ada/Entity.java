/*
 * Stand-in for Ada Framework's Entity: a row of an ObjectSet, with its row id once saved.
 */
package com.mobandme.ada;

public abstract class Entity {
	Long id;
}
