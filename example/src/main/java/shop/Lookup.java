package shop;

/**
 * Steps of the lookup flow: the first step's return forwards by the "target" field to the product's
 * details, the products report or the checkout.
 */
public class Lookup {

	public Product choose(Product product, Customer customer, Float minimum, String target) {
		return product;
	}

	public void review(Product product) {
	}

	public void done() {
	}
}
