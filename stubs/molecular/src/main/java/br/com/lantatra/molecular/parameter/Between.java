// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property between two values, both included.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Between extends AbstractParameter {

	private Object high;

	public Between(String property, Object low, Object high) {
		super(property, low);
		this.high = high;
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.between(property, value, high));
	}
}
