/*
 * Serializable example bean for one line of a PurchaseOrder: the product, the quantity and the
 * unit price.
 */
package shop;

import java.io.Serializable;

public class OrderItem implements Serializable {

	private Long id;
	private PurchaseOrder order;
	private Product product;
	private Integer quantity;
	/**
	 * Held on the item itself; raisePrice assigns the product a new Float, so a later price change
	 * on the product leaves this value as it was.
	 */
	private Float unitPrice;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public PurchaseOrder getOrder() {
		return order;
	}

	public void setOrder(PurchaseOrder order) {
		this.order = order;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Float getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Float unitPrice) {
		this.unitPrice = unitPrice;
	}

	/** Not stored: marked in the basket flow. */
	private Boolean gift;

	public Boolean getGift() {
		return gift;
	}

	public void setGift(Boolean gift) {
		this.gift = gift;
	}
}
