/*
 * Stand-in for Ada Framework's TableField annotation: the column a public entity field is kept
 * in. Every column here is TEXT, whatever the datatype; required columns are NOT NULL.
 */
package com.mobandme.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
	String name();
	int datatype();
	boolean required() default false;
}
