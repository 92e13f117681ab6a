package shop;

import java.util.ArrayList;
import java.util.List;

/**
 * Order items picked in the basket flow, kept in the session while the flow runs.
 */
public class Basket {

	private List<OrderItem> items = new ArrayList<OrderItem>();

	public List<OrderItem> getItems() {
		return items;
	}

	public void setItems(List<OrderItem> items) {
		this.items = items;
	}

	public void addItem(OrderItem item) {
		items.add(item);
	}

	public void removeItem(OrderItem item) {
		items.remove(item);
	}
}
