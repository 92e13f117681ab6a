package shop;

import java.util.Collection;

import br.com.lantatra.molecular.HibernateUtil;

/**
 * Steps of the new tags flow: the tags typed in on the first step are saved.
 */
public class Widgets {

	public void tags(Collection added, Category category) {
		for (Object tag : added) {
			HibernateUtil.currentSession().save(tag);
		}
	}

	public void done() {
	}
}
