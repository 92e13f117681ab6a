/*
 * Collects numbers keyed by a legend (row) and a column title and turns them into a JFreeChart
 * category dataset for cewolf. Each call to produceDataset copies every entry into a new dataset
 * and ignores its params.
 */
package br.com.lantatra.jheat.xml.report.graphic;

import de.laures.cewolf.DatasetProduceException;

import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jfree.data.category.DefaultCategoryDataset;

public class CategoryGraphic extends Graphic {

	private static final long serialVersionUID = 199431294566982115L;
	/**
	 * Kept in insertion order, so rows and columns are charted in the order they were added.
	 */
	private Set<CategoryEntry> entries = new LinkedHashSet<CategoryEntry>();
	
	public CategoryGraphic() {
		super();
	}

	/**
	 * Returns false and keeps the existing entry when one with the same legend and column title is
	 * present, even if its number differs.
	 */
	public boolean add(CategoryEntry c){
		return this.entries.add(c);
	}
	
	public boolean add(Number number, String legend, String columnTitle){
		return this.entries.add(new CategoryEntry(number, legend, columnTitle));
	}
	
	public Object produceDataset(Map params) throws DatasetProduceException {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		Iterator <CategoryEntry> it = this.entries.iterator();
		while (it.hasNext()) {
			CategoryEntry en = (CategoryEntry) it.next();
			// legend becomes the row key and columnTitle the column key.
			dataset.addValue(en.getNumber(), en.getLegend(), en.getColumnTitle());
		}
		return dataset;
	}

	public static class CategoryEntry {
		private Number number;
		private Comparable legend;
		private Comparable columnTitle;

		CategoryEntry(Number number, Comparable legend, Comparable columnTitle) {
			super();
			this.number = number;
			this.legend = legend;
			this.columnTitle = columnTitle;
		}

		public Comparable getColumnTitle() {
			return columnTitle;
		}

		public void setColumnTitle(Comparable columnTitle) {
			this.columnTitle = columnTitle;
		}

		public Comparable getLegend() {
			return legend;
		}

		public void setLegend(Comparable legend) {
			this.legend = legend;
		}

		public Number getNumber() {
			return number;
		}

		public void setNumber(Number number) {
			this.number = number;
		}
		
		/**
		 * Equality ignores the number, so the set holds at most one entry per chart cell.
		 */
		public boolean equals (Object o){
			CategoryEntry entry = (CategoryEntry) o;
			if (this.legend.equals(entry.legend) && this.columnTitle.equals(entry.columnTitle))
				return true;
			return false;
		}

		public int hashCode() {
			return (legend == null ? 0 : legend.hashCode()) * 31
					+ (columnTitle == null ? 0 : columnTitle.hashCode());
		}
	}
}
