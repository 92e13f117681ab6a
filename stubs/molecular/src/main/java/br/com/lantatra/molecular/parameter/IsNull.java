// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property is null.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class IsNull extends AbstractParameter {

	public IsNull(String property) {
		super(property, null);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.isNull(property));
	}
}
