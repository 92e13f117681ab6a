// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): a restriction or an order of a search.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;

public interface ParameterInterface {

	/** The property as given, possibly a dotted path through associations. */
	String getProperty();

	/** True for an order, false for a restriction. */
	boolean isOrder();

	/** Adds this restriction or order to the criteria, on property (the path with its aliases). */
	void addTo(Criteria criteria, String property);
}
