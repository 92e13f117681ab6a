/*
 * Exposes a sort property and a sort direction; SortableImpl reads them from the order-by and
 * order-mode attributes of an element.
 */
package br.com.lantatra.jheat.xml.classreport;

import org.dom4j.Element;

public interface Sortable {
    String getOrderBy();
    OrderMode getOrderMode();
    
    class SortableImpl implements Sortable{
        private final String orderBy;
        private OrderMode orderMode;

        public SortableImpl(Element element) {
            // Empty when the order-by attribute is absent.
            this.orderBy = element.attributeValue("order-by", "");
            String orderByValue = element.attributeValue("order-mode", OrderMode.ASC.name());
            // Defaults to ASC. Trimming and upper-casing let " desc " select DESC, while any other
            // word makes valueOf throw IllegalArgumentException.
            this.orderMode = OrderMode.valueOf(orderByValue.trim().toUpperCase());
        }

        public String getOrderBy() {
            return orderBy;
        }

        public OrderMode getOrderMode() {
            return orderMode;
        }
    }
}
