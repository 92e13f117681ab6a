// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): collection property is empty.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class IsEmpty extends AbstractParameter {

	public IsEmpty(String property) {
		super(property, null);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.isEmpty(property));
	}
}
