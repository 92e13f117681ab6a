// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property not among the values.
package br.com.lantatra.molecular.parameter;

import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class NotIn extends AbstractParameter {

	public NotIn(String property, Collection values) {
		super(property, values);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.not(Restrictions.in(property, (Collection) value)));
	}
}
