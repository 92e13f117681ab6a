// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): collection property is not empty.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class IsNotEmpty extends AbstractParameter {

	public IsNotEmpty(String property) {
		super(property, null);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.isNotEmpty(property));
	}
}
