/*
 * Parses a description into an Option, ignoring case. "detail-only" maps to detailOnly, and null
 * or unmatched text gives none.
 */
package br.com.lantatra.jheat.xml.enums;

public enum Option {
	listing, detailOnly, search, none, fixed;
	
	public static Option create(String description) {
		if ("listing".equalsIgnoreCase(description)) {
			return listing;

		} else if ("detail-only".equalsIgnoreCase(description)) {
			return detailOnly;

		} else if ("search".equalsIgnoreCase(description)) {
			return search;

		} else if ("fixed".equalsIgnoreCase(description)) {
			return fixed;
		}
		return none;
	}
	
}
