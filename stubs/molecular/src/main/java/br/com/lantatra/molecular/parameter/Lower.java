// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property < value.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Lower extends AbstractParameter {

	public Lower(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.lt(property, value));
	}
}
