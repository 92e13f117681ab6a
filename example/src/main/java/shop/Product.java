/*
 * Serializable example bean for a product, with two service methods that change its own state:
 * raisePrice scales the price and discontinue takes the product out of sale. toString gives the
 * name.
 */
package shop;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Product implements Serializable {

	private Long id;
	private String name;
	private String description;
	private Float price;
	private Integer stock;
	private Date createdOn;
	private byte[] photo;
	private ProductStatus status;
	private Category category;
	/**
	 * Tags and reviews start as empty sets, so their getters return null only after a setter
	 * passes null.
	 */
	private Set<Tag> tags = new HashSet<Tag>();
	private Set<Review> reviews = new HashSet<Review>();

	/**
	 * Service method with a parameter: raises the price by the given percentage.
	 */
	public Float raisePrice(Float percent) {
		// Computed in float: with price 50 and percent 10, 50 * 110 / 100 gives 55.0, and percent
		// -100 gives 0. Both price and percent must be non-null, or unboxing throws
		// NullPointerException.
		this.price = new Float(this.price.floatValue() * (100 + percent.floatValue()) / 100);
		return this.price;
	}

	/**
	 * Service method without parameters.
	 */
	public void discontinue() {
		this.status = ProductStatus.DISCONTINUED;
		// Stock drops to 0 along with the status change; the price stays as it was.
		this.stock = new Integer(0);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public Integer getStock() {
		return stock;
	}

	public void setStock(Integer stock) {
		this.stock = stock;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public ProductStatus getStatus() {
		return status;
	}

	public void setStatus(ProductStatus status) {
		this.status = status;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Set<Tag> getTags() {
		return tags;
	}

	public void setTags(Set<Tag> tags) {
		this.tags = tags;
	}

	public Set<Review> getReviews() {
		return reviews;
	}

	public void setReviews(Set<Review> reviews) {
		this.reviews = reviews;
	}

	public String toString() {
		return name;
	}
}
