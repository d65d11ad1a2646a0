/*
 * Declares a runtime-retained annotation for types and methods that carries an array of strings;
 * two controllers here set it to admin.
 */
package com.jalderia.upm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
	ElementType.TYPE, 
	ElementType.METHOD
	})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Auth {

	String [] value() default {""};
	
}
