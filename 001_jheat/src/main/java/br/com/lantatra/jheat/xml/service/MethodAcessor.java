/*
 * Contract for invoking a method on a target object with given arguments and the current HTTP
 * request; reflection failures surface as checked exceptions.
 */
package br.com.lantatra.jheat.xml.service;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;

public interface MethodAcessor {

	public Object invoke(Object obj, Object[] args, HttpServletRequest request)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException;

}
