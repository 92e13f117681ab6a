// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): a search that keeps its parameters between calls.
package br.com.lantatra.molecular;

import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public interface SearchAgentInterface {

	void addParameter(ParameterInterface parameter);

	void clearAllParameters();

	void removeParametersOrder();

	int resultCount(Class klass);

	List list(Class klass, int firstResult, int maxResults);

	Iterator find(Class klass);

	Object findById(Long id, Class klass);

	Collection listByParam(Collection<ParameterInterface> params, Class klass);
}
