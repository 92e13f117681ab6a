package br.com.lantatra.jheat.xml.authenticator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The role processor (read, write, insert, update, exec, unknown) that a dispatch method of an action needs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RoleAction {
	String value();
}
