package shop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import br.com.lantatra.jheat.webcontent.utils.Report;

/**
 * Steps of the checkout flow: choose the customer, pick the products, confirm with the customer's
 * fingerprint and print the receipt. The flow prints the report that the step before the last one
 * returns.
 */
public class Checkout {

	public static final String RECEIPT = "reports/receipt.jasper";

	public Customer chooseCustomer(Customer customer) {
		return customer;
	}

	public Collection chooseProducts(Collection products, Collection extras) {
		Collection all = new ArrayList(products);
		for (Object product : extras) {
			if (!all.contains(product)) {
				all.add(product);
			}
		}
		return all;
	}

	/**
	 * External step, offered on the products step.
	 */
	public void addNote(String note) {
	}

	public void confirm(Customer customer) {
	}

	/**
	 * Pre-condition of the confirm step's fingerprint check: only a customer with an enrolled
	 * fingerprint is asked for it.
	 */
	public Boolean hasFingerprint(Customer customer) {
		return Boolean.valueOf(customer != null && customer.getFingerprint() != null);
	}

	public Report receipt(Customer customer, Collection products) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("customer", customer.getName());
		return new Report(RECEIPT, new ArrayList<Object>(products), parameters);
	}

	public void finish() {
	}
}
