// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property not equal to value.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class NotEquals extends AbstractParameter {

	public NotEquals(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.ne(property, value));
	}
}
