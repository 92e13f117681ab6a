/*
 * Defines three fixed places where a step parameter's value can live for an HTTP request: request
 * parameters, request attributes and the session. Each place has one singleton that reads and
 * writes the value under BuilderUtils.getPropertyName of the parameter name. The user and request
 * scopes turn request text into a typed value through the shared parseValue, while the session
 * scope returns its stored object as is. getScope finds a singleton by name, and the is* checks
 * compare names against the singletons.
 */
package br.com.lantatra.jheat.xml.enums;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class Scope {

	private final String name;
	
	protected Scope(String scopeName) {
		name = scopeName;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isUser() {
		return name.equals(Scope.USER.name);
	}
	
	public boolean isRequest() {
		return name.equals(Scope.REQUEST.name);
	}
	
	public boolean isSession() {
		return name.equals(Scope.SESSION.name);
	}
	
	public String toString() {
		return name;
	}
	
	public abstract Object getValue(HttpServletRequest request, AbstractType param) throws Exception;

	public abstract void put(HttpServletRequest request, Object value, AbstractType param) throws Exception;
	
	// Turns raw request text into the parameter's Java type; only StepParam parameters are
	// handled, and any other parameter yields null. For non-boolean types the checks run in order
	// (required, empty, format, date limit), so a required blank value fails before its format is
	// tested.
	public Object parseValue(AbstractType param, String parameterValue) 
			throws InvalidPropertyValueException, NullPropertyException, ParseException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if(StepParam.class.isInstance(param)) {
			StepParam stepParam = (StepParam) param;
			PropertyType type = stepParam.getPropertyType();

			// Boolean values skip the required and empty checks, and a null or blank value is
			// handed to parse unchanged.
			if(type.equals(PropertyType.BOOLEAN)) {
				return type.parse(parameterValue);
			} else {
				// The required check treats null, "" and whitespace-only text as missing.
				// Optional whitespace-only text falls to the next branch and yields null.
				if(param.isRequired() && StringUtils.isBlank(parameterValue)) {
					throw new NullPropertyException("Property not null is null: " + param.getDisplayName());
				} else if( parameterValue == null || StringUtils.isEmpty(parameterValue.trim())) {
					if(PropertyType.BOOLEAN.equals(type)) {
						// Nothing
					} else {
						return null;
					}
				} else if(!type.isValid(parameterValue)) {
					throw new InvalidPropertyValueException(parameterValue);
				} else if(StepParam.class.isInstance(param) && 
						(stepParam.getDateLimit() != null && !stepParam.getDateLimit().isValid(type.parse(parameterValue)))) {
					throw new InvalidPropertyValueException(parameterValue);
				}
				
				Object paramValue = type.parse(parameterValue);
				
				// When the parser already produced the declared type it is returned. Otherwise the
				// declared type is rebuilt from the text through its public String constructor,
				// which must exist or NoSuchMethodException is thrown.
				if(param.getType().equals(paramValue.getClass())) {
					return paramValue;
				} else {		
					if(Number.class.isAssignableFrom(param.getType())) {
						// Normalize the decimal text so the numeric type's String constructor accepts it
						parameterValue = PropertyType.DOUBLE.parseDecimalValidValue(parameterValue);
						// Any comma left after normalization becomes a dot, because the String
						// constructors of Java's numeric wrappers only read a dot as the decimal
						// separator; a remaining "2,5" becomes "2.5".
						parameterValue = StringUtils.replace(parameterValue, ",", ".");
					}
					return param.getType().getConstructor(new Class[] {String.class}).newInstance(parameterValue);
				}
			}
		} else {
			return null;
		}
	}
	
	private static class User extends Scope {
		private User() {
			super("user");
		}
		
		@Override
		public Object getValue(HttpServletRequest request, AbstractType param) throws Exception {
			// Reads only the request parameter, never attributes, so a value stored by put is not
			// seen by a later getValue in this scope.
			String parameterValue = request.getParameter(BuilderUtils.getPropertyName(param.getName()));

			return parseValue(param, parameterValue);
		}

		@Override
		public void put(HttpServletRequest request, Object value, AbstractType param) throws Exception {
			request.setAttribute(BuilderUtils.getPropertyName(param.getName()), value);
		}
	}
	
	private static class Request extends Scope {
		private Request() {
			super("request");
		}

		@Override
		public Object getValue(HttpServletRequest request, AbstractType param) 
				throws InvalidPropertyValueException, NullPropertyException, ParseException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
			// An attribute stored by put takes precedence over the request parameter of the same
			// name. An attribute that is not a String is returned as stored, without parsing.
			Object attribute = request.getAttribute(BuilderUtils.getPropertyName(param.getName()));
			if(attribute != null && !(attribute instanceof String)) {
				return attribute;
			}
			// At this point the attribute is null or a String, so the cast cannot fail.
			String value = (String) attribute;
			if(value == null) {
				value = request.getParameter(BuilderUtils.getPropertyName(param.getName()));
			}
			return parseValue(param, value);
		}

		@Override
		public void put(HttpServletRequest request, Object value, AbstractType param) throws Exception {
			request.setAttribute(BuilderUtils.getPropertyName(param.getName()), value);
		}
	}
	
	private static class Session extends Scope {
		private Session() {
			super("session");
		}

		@Override
		public Object getValue(HttpServletRequest request, AbstractType param) {
			// Returns the stored object without parsing or required checks, and null when it is
			// absent. getSession creates a session if the request has none.
			return request.getSession().getAttribute(BuilderUtils.getPropertyName(param.getName()));
		}

		@Override
		public void put(HttpServletRequest request, Object value, AbstractType param) throws Exception {
			request.getSession().setAttribute(BuilderUtils.getPropertyName(param.getName()), value);
		}
	}
	
	private static final Map<String, Scope> SCOPES;
	
	// Lookup is by exact, case-sensitive name ("user", "request" or "session"); any other name
	// returns null.
	public static Scope getScope(String scopeName) {
		return SCOPES.get(scopeName);
	}

	// These constants must stay above the static block because static initializers run in text
	// order. The block reads their name fields and would hit null if it ran first.
	public static final Scope USER = new User();
	public static final Scope REQUEST = new Request();
	public static final Scope SESSION = new Session();
		
	static {
		SCOPES = new HashMap();
		SCOPES.put(Scope.USER.name, Scope.USER);
		SCOPES.put(Scope.REQUEST.name, Scope.REQUEST);
		SCOPES.put(Scope.SESSION.name, Scope.SESSION);
	}
	
}
