package shop;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * A price promotion: its columns show the decimal, percentage, month/year, time and timestamp wrappers of the list.
 */
public class Promotion implements Serializable {

	private Long id;
	private String code;
	private Float rate;
	private Float discount;
	private Date validMonth;
	private Date startsAt;
	private Date createdOn;

	/**
	 * Service method with a simple value list (enum-combo collection param).
	 */
	public String applyTo(Collection statuses) {
		return code + " applies to " + statuses;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Float getRate() {
		return rate;
	}

	public void setRate(Float rate) {
		this.rate = rate;
	}

	public Float getDiscount() {
		return discount;
	}

	public void setDiscount(Float discount) {
		this.discount = discount;
	}

	public Date getValidMonth() {
		return validMonth;
	}

	public void setValidMonth(Date validMonth) {
		this.validMonth = validMonth;
	}

	public Date getStartsAt() {
		return startsAt;
	}

	public void setStartsAt(Date startsAt) {
		this.startsAt = startsAt;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String toString() {
		return code;
	}
}
