/*
 * Serializable example bean for a product category; toString gives its name, so it is null until a
 * name is set.
 */
package shop;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Category implements Serializable {

	private Long id;
	private String name;
	private String description;
	/**
	 * Starts as an empty set, so getProducts returns null only after setProducts(null).
	 */
	private Set<Product> products = new HashSet<Product>();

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

	public Set<Product> getProducts() {
		return products;
	}

	public void setProducts(Set<Product> products) {
		this.products = products;
	}

	public String toString() {
		return name;
	}
}
