package shop;

import java.util.Collection;

import br.com.lantatra.molecular.HibernateUtil;

/**
 * Steps of the new tags flow (the tags typed in are saved) and of the basket flow (the items are
 * checked against the stock).
 */
public class Widgets {

	public void tags(Collection added, Category category) {
		for (Object tag : added) {
			HibernateUtil.currentSession().save(tag);
		}
	}

	public Integer fill(Basket basket) {
		int units = 0;
		for (OrderItem item : basket.getItems()) {
			if (item.getQuantity().intValue() > item.getProduct().getStock().intValue()) {
				throw new IllegalArgumentException("Only " + item.getProduct().getStock() + " of " + item.getProduct().getName() + " in stock");
			}
			units += item.getQuantity().intValue();
		}
		return Integer.valueOf(units);
	}

	public void done() {
	}
}
