/*
 * Maps each restriction type name from XML to one query parameter class; Restriction.parse calls
 * getParameter with the property name and the value it resolved. Comparison and like operators
 * wrap the value as is, and BETWEEN splits an array of two limits. IN and NOTIN ensure a
 * collection, and the null and empty checks ignore the value entirely.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.molecular.parameter.Between;
import br.com.lantatra.molecular.parameter.Equals;
import br.com.lantatra.molecular.parameter.Greater;
import br.com.lantatra.molecular.parameter.GreaterEquals;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.IsEmpty;
import br.com.lantatra.molecular.parameter.IsNotEmpty;
import br.com.lantatra.molecular.parameter.IsNotNull;
import br.com.lantatra.molecular.parameter.IsNull;
import br.com.lantatra.molecular.parameter.Like;
import br.com.lantatra.molecular.parameter.LikeFull;
import br.com.lantatra.molecular.parameter.LikeLeft;
import br.com.lantatra.molecular.parameter.LikeRigth;
import br.com.lantatra.molecular.parameter.Lower;
import br.com.lantatra.molecular.parameter.LowerEquals;
import br.com.lantatra.molecular.parameter.NotEquals;
import br.com.lantatra.molecular.parameter.NotIn;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;

public enum RestrictionFactory {

	EQUALS{
		
		public ParameterInterface getParameter(String name, Object value) {
			return new Equals(name, value);
		}
	},

	NOTEQUALS {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new NotEquals(name, value);
		}
	},

	GREATERTHAN {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new Greater(name, value);
		}
	},

	GREATEREQUALS {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new GreaterEquals(name, value);
		}
	},

	LOWERTHAN {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new Lower(name, value);
		}
	},

	LOWEREQUALS {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new LowerEquals(name, value);
		}
	},

	/**
	 * Expects an Object[] of {lower, upper}. A missing lower bound turns it into LOWEREQUALS on
	 * the upper, and a missing upper into GREATEREQUALS on the lower. For example, {null, 10}
	 * gives LowerEquals with 10, {5, null} gives GreaterEquals with 5, and {5, 10} gives a
	 * Between.
	 */
	BETWEEN{
		public ParameterInterface getParameter(String name, Object value) {
			if(Object[].class.isInstance(value))
			{
				Object[] limits = (Object[]) value;
				if(limits[0] == null)
					return LOWEREQUALS.getParameter(name, limits[1]);
				else if(limits[1] == null)
					return GREATEREQUALS.getParameter(name, limits[0]);
				else
					return new Between(name, limits[0], limits[1]);
			}
			else
				throw new JHeatException("The value is not an instance from Array");
		}
	},

	/**
	 * The value is ignored, which is why Restriction.parse still builds this operator when the
	 * value is null or an empty collection; the same holds for NOTNULL, EMPTY and NOTEMPTY.
	 */
	NULL{
		
		public ParameterInterface getParameter(String name, Object value) {
			return new IsNull(name);
		}
	},

	NOTNULL {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new IsNotNull(name);
		}
	},

	LIKE {
	
		public ParameterInterface getParameter(String name, Object value) {
			return new Like(name, value);
		}
	},

	LIKEFULL {
	
		public ParameterInterface getParameter(String name, Object value) {
			return new LikeFull(name, value);
		}
	},

	LIKELEFT {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new LikeLeft(name, value);
		}
	},

	LIKERIGTH {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new LikeRigth(name, value);
		}
	},

	IN {
		
		@SuppressWarnings("unchecked")
		public ParameterInterface getParameter(String name, Object value) {
			// A single value becomes a one-element list, so 7 gives In over [7]; a collection is
			// passed through as is.
			Collection collection = new ArrayList<Object>();
			if(Collection.class.isAssignableFrom(value.getClass()))
				collection = (Collection)value;
			else
				collection.add(value);
			return new In(name, collection);
		}
	},
	
	NOTIN {
		
		@SuppressWarnings("unchecked")
		public ParameterInterface getParameter(String name, Object value) {
			// Same wrapping as IN: a lone value is put in a new list.
			Collection collection = new ArrayList<Object>();
			if(Collection.class.isAssignableFrom(value.getClass()))
				collection = (Collection)value;
			else
				collection.add(value);
			return new NotIn(name, collection);
		}
	},
	EMPTY {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new IsEmpty(name);
		}
	},
	NOTEMPTY {
		
		public ParameterInterface getParameter(String name, Object value) {
			return new IsNotEmpty(name);
		}
	};
	
	/**
	 * Each constant supplies its own implementation; name is the property path, and value may be
	 * null for operators that do not use it.
	 */
	public abstract ParameterInterface getParameter(String name, Object value);
}
