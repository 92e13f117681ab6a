package shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseOrder implements Serializable {

	private Long id;
	private Customer customer;
	private Date orderDate;
	private Float total;
	private List<OrderItem> items = new ArrayList<OrderItem>();

	/**
	 * Calculate-fields method: the total is the sum of the items.
	 */
	public void computeTotal() {
		float sum = 0;
		for (OrderItem item : items) {
			if (item.getQuantity() != null && item.getUnitPrice() != null) {
				sum += item.getQuantity().intValue() * item.getUnitPrice().floatValue();
			}
		}
		this.total = new Float(sum);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public Float getTotal() {
		return total;
	}

	public void setTotal(Float total) {
		this.total = total;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	/** Keeps Hibernate's own list (it reads the field), so that the items a form leaves out are deleted as orphans. */
	public void setItems(List<OrderItem> items) {
		if (items == this.items)
			return;
		this.items.clear();
		this.items.addAll(items);
	}

	public String toString() {
		return "Order " + id;
	}
}
