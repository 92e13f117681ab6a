/*
 * Product states, each with a label for display, read through getLabel.
 */
package shop;

public enum ProductStatus {

	AVAILABLE("Available"),
	OUT_OF_STOCK("Out of stock"),
	DISCONTINUED("Discontinued");

	private String label;

	private ProductStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
