// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): orders by property, descending.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

public class OrderByDesc extends AbstractParameter {

	public OrderByDesc(String property) {
		super(property, null);
	}

	public boolean isOrder() {
		return true;
	}

	public void addTo(Criteria criteria, String property) {
		criteria.addOrder(Order.desc(property));
	}
}
