// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property equals value (null: property is null).
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Equals extends AbstractParameter {

	public Equals(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
	}
}
