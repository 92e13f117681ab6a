package shop;

import java.util.List;

import br.com.lantatra.jheat.xml.report.graphic.CategoryGraphic;
import br.com.lantatra.molecular.HibernateUtil;

/**
 * Methods of the reports: products priced from a minimum, grouped by category, and a chart of the
 * stock per category.
 */
public class Sales {

	public ProductSummary productsByCategory(Float minimum) {
		List products = HibernateUtil.currentSession()
				.createQuery("from Product p where p.price >= :minimum order by p.category.name, p.name")
				.setParameter("minimum", minimum == null ? new Float(0) : minimum).list();
		return new ProductSummary(products);
	}

	public CategoryGraphic stockChart() {
		CategoryGraphic graphic = new CategoryGraphic();
		List rows = HibernateUtil.currentSession()
				.createQuery("select p.category.name, sum(p.stock) from Product p group by p.category.name").list();
		for (Object row : rows) {
			Object[] values = (Object[]) row;
			graphic.add((Number) values[1], "Stock", (String) values[0]);
		}
		return graphic;
	}
}
