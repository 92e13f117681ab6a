package br.com.lantatra.jheat.xml.enums;

/**
 * Expressoes regulares usadas pelos PropertyType para validar o texto digitado.
 */
public enum EnumRegex {

	INT_DAY("0?[1-9]|[12][0-9]|3[01]"),
	INT_MONTH("0?[1-9]|1[0-2]"),
	INT_TIME("([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]"),
	INT_HOUR_MINUTE("([01][0-9]|2[0-3]):[0-5][0-9]"),
	INT_NUMBER("[0-9]+"),
	NEGATIVE_INT_NUMBER("-[0-9]+"),
	/**
	 * Checked after PropertyType.parseDecimalValidValue has dropped the thousands separators.
	 */
	FLOATING_DECIMAL("[0-9]+([.,][0-9]+)?"),
	NEGATIVE_FLOATING_DECIMAL("-[0-9]+([.,][0-9]+)?");

	private String regex;

	private EnumRegex(String regex) {
		this.regex = regex;
	}

	public String regex() {
		return this.regex;
	}
}
