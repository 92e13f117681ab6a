/*
 * A serializable review of a product. It holds the product it belongs to, an author, an integer
 * rating and comment text, each kept in a field with a plain getter and setter and no checks on
 * the values.
 */
package shop;

import java.io.Serializable;

public class Review implements Serializable {

	private Long id;
	/**
	 * This holds a reference to the reviewed Product object itself, not its id.
	 */
	private Product product;
	private String author;
	private Integer rating;
	private String comment;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Integer getRating() {
		return rating;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
