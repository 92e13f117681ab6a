/*
 * Maps each sort direction to the ordering parameter built for a property name: ASC gives an
 * OrderBy and DESC an OrderByDesc.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.molecular.parameter.OrderBy;
import br.com.lantatra.molecular.parameter.OrderByDesc;
import br.com.lantatra.molecular.parameter.ParameterInterface;

public enum OrderType {

	ASC {
		public ParameterInterface getOrder(String propertyName) {
			return new OrderBy(propertyName);
		}
	}, 
	DESC {
		public ParameterInterface getOrder(String propertyName) {
			return new OrderByDesc(propertyName);
		}
	};

	public abstract ParameterInterface getOrder(String propertyName);
	
}
