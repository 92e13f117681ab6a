// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property like value, its wildcards as given, ignoring case.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Like extends AbstractParameter {

	public Like(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.ilike(property, value));
	}
}
