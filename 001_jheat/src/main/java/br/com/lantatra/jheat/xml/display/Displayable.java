/*
 * Gives page items a name and a position; the nested comparator sorts them by ascending order.
 */
package br.com.lantatra.jheat.xml.display;

import java.util.Comparator;

public interface Displayable {

	int getOrder();
	String getName();

	static class DisplayableComparator implements Comparator<Displayable> {

		public int compare(Displayable o1, Displayable o2) {
			return o1.getOrder() - o2.getOrder();
		}

	}

}
