/*
 * Serializable example bean for a customer: contact data, state and city, a payment code from the
 * PAYMENT constants and an optional fingerprint.
 */
package shop;

import java.io.Serializable;

public class Customer implements Serializable {

	/**
	 * Each new Integer is a distinct object, so compare payment values with equals, not ==.
	 */
	public static final Integer PAYMENT_CASH = new Integer(1);
	public static final Integer PAYMENT_CARD = new Integer(2);
	public static final Integer PAYMENT_INVOICE = new Integer(3);

	private Long id;
	private String name;
	private String email;
	private State state;
	private City city;
	private Integer payment;
	/**
	 * Null when no fingerprint is enrolled; Checkout.hasFingerprint reads null as not enrolled.
	 */
	private byte[] fingerprint;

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public Integer getPayment() {
		return payment;
	}

	public void setPayment(Integer payment) {
		this.payment = payment;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(byte[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String toString() {
		return name;
	}
}
