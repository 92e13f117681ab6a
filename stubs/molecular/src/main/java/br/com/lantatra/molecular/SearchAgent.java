// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): counts, pages and lists with its parameter list.
package br.com.lantatra.molecular;

import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;

/**
 * Keeps restrictions and orders added one by one; each query runs on the session of the current
 * thread, so an agent may be built outside a request.
 */
public class SearchAgent implements SearchAgentInterface {

	private List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();

	public void addParameter(ParameterInterface parameter) {
		parameters.add(parameter);
	}

	public void clearAllParameters() {
		parameters.clear();
	}

	/** Drops the orders, keeps the restrictions. */
	public void removeParametersOrder() {
		for (Iterator<ParameterInterface> i = parameters.iterator(); i.hasNext();) {
			if (i.next().isOrder())
				i.remove();
		}
	}

	/** Number of distinct objects the restrictions match (orders are left out). */
	public int resultCount(Class klass) {
		Criteria criteria = ImplDAO.createCriteria(klass, parameters, false);
		String id = HibernateUtil.getSessionFactory().getClassMetadata(klass).getIdentifierPropertyName();
		criteria.setProjection(Projections.countDistinct(id));
		return ((Number) criteria.uniqueResult()).intValue();
	}

	public List list(Class klass, int firstResult, int maxResults) {
		return createCriteriaFor(klass).setFirstResult(firstResult).setMaxResults(maxResults).list();
	}

	public Iterator find(Class klass) {
		return createCriteriaFor(klass).list().iterator();
	}

	/** Ignores the parameters. */
	public Object findById(Long id, Class klass) {
		return ImplDAO.findById(id, klass);
	}

	/** Runs with the given parameters; the agent's own list is left alone. */
	public Collection listByParam(Collection<ParameterInterface> params, Class klass) {
		return ImplDAO.findByParam(params, klass);
	}

	/** A live criteria on the current session with every restriction and order applied. */
	public Criteria createCriteriaFor(Class klass) {
		return ImplDAO.createCriteria(klass, parameters, true);
	}
}
