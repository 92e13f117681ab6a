// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property among the values.
package br.com.lantatra.molecular.parameter;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class In extends AbstractParameter {

	public In(String property, Collection values) {
		super(property, values);
	}

	public In(String property, Object[] values) {
		super(property, Arrays.asList(values));
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.in(property, (Collection) value));
	}
}
