/*
 * Base for cewolf chart data producers. It gives a cache expiry check, a fixed producer id, and
 * tooltip and link generators that return null; subclasses provide produceDataset.
 */
package br.com.lantatra.jheat.xml.report.graphic;

import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;

public abstract class Graphic implements DatasetProducer, CategoryToolTipGenerator, CategoryItemLinkGenerator, Serializable{

	/**
	 * Produced data is stale after more than 5000 ms, so data made 6 s ago returns true.
	 */
	public boolean hasExpired(Map params, Date since) {
		/** Expira em 5s */
		if (System.currentTimeMillis() - since.getTime() > 5000)
			return true;
		return false;
	}

	public String getProducerId() {
		return "PageViewCountData DatasetProducer";
	}	
	
	public String generateLink(Object arg0, int arg1, Object arg2) {
		return null;	// nao usa
	}

	public String generateToolTip(CategoryDataset arg0, int arg1, int arg2) {
		return null;	// nao usa
	}
}
