// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property is not null.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class IsNotNull extends AbstractParameter {

	public IsNotNull(String property) {
		super(property, null);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.isNotNull(property));
	}
}
