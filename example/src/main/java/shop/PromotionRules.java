package shop;

/**
 * Validators of the Promotion mapping: the code checked per field, the discount before the object is filled,
 * the filled object after.
 */
public class PromotionRules {

	public void checkCode(String code) {
		if (code != null && !code.equals(code.toUpperCase()))
			throw new IllegalArgumentException("The code must be in capitals.");
	}

	public void checkDiscount(Float discount) {
		if (discount != null && discount.floatValue() > 100)
			throw new IllegalArgumentException("A discount can not pass 100%.");
	}

	public void checkRate(Promotion promotion) {
		if (promotion.getRate() != null && promotion.getRate().floatValue() <= 0)
			throw new IllegalArgumentException("The rate of " + promotion.getCode() + " must be above zero.");
	}
}
