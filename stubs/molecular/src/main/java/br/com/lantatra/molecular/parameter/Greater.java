// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property > value.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Greater extends AbstractParameter {

	public Greater(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.gt(property, value));
	}
}
