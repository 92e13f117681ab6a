package shop;

import java.util.List;

/**
 * Return of the productsByCategory report: the products and how many there are.
 */
public class ProductSummary {

	private List<Product> products;

	public ProductSummary(List<Product> products) {
		this.products = products;
	}

	public List<Product> getProducts() {
		return products;
	}

	public Integer getCount() {
		return new Integer(products.size());
	}
}
