// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): property ends with value ("%value"), ignoring case.
package br.com.lantatra.molecular.parameter;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class LikeLeft extends AbstractParameter {

	public LikeLeft(String property, Object value) {
		super(property, value);
	}

	public void addTo(Criteria criteria, String property) {
		criteria.add(Restrictions.ilike(property, value.toString(), MatchMode.END));
	}
}
