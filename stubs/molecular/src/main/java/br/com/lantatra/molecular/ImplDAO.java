// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): finds, saves and deletes on the session of the current thread.
package br.com.lantatra.molecular;

import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.AssociationType;
import org.hibernate.type.Type;

/**
 * Works with no transaction of its own: writes join the transaction open on the session, if any.
 */
public class ImplDAO {

	/** The object with that id, or null when there is none (or the id is null). */
	public static Object findById(Long id, Class klass) {
		if (id == null)
			return null;
		return HibernateUtil.currentSession().get(klass, id);
	}

	/** Every object of klass that the restrictions match, in the given order; no parameters gives all. */
	public static List findByParam(Collection<ParameterInterface> params, Class klass) {
		return createCriteria(klass, params, true).list();
	}

	public static void save(Serializable o) {
		HibernateUtil.currentSession().saveOrUpdate(o);
	}

	public static void delete(Serializable o) {
		HibernateUtil.currentSession().delete(o);
	}

	/**
	 * A criteria on klass with every parameter applied (orders only when orders is true). Joined
	 * collections could repeat a root, so the result is made distinct.
	 */
	static Criteria createCriteria(Class klass, Collection<ParameterInterface> params, boolean orders) {
		Criteria criteria = HibernateUtil.currentSession().createCriteria(klass);
		Map<String, String> aliases = new HashMap<String, String>();
		for (ParameterInterface param : params) {
			if (orders || !param.isOrder())
				param.addTo(criteria, path(criteria, klass, param.getProperty(), aliases));
		}
		if (!aliases.isEmpty())
			criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return criteria;
	}

	/**
	 * Turns a dotted property path into one the criteria can use: each association on the way
	 * (many-to-one or collection) gets an alias, created once per criteria as a left join; a
	 * component on the way stays dotted.
	 */
	private static String path(Criteria criteria, Class klass, String property, Map<String, String> aliases) {
		if (property.indexOf('.') < 0)
			return property;
		SessionFactoryImplementor factory = (SessionFactoryImplementor) HibernateUtil.getSessionFactory();
		ClassMetadata metadata = factory.getClassMetadata(klass);
		String[] names = property.split("\\.");
		String alias = null;
		String path = "";
		for (int i = 0; i < names.length - 1; i++) {
			path = path.length() == 0 ? names[i] : path + "." + names[i];
			Type type = metadata.getPropertyType(path);
			if (type.isAssociationType()) {
				String association = alias == null ? path : alias + "." + path;
				alias = aliases.get(association);
				if (alias == null) {
					alias = association.replace('.', '_');
					criteria.createAlias(association, alias, CriteriaSpecification.LEFT_JOIN);
					aliases.put(association, alias);
				}
				metadata = factory.getClassMetadata(((AssociationType) type).getAssociatedEntityName(factory));
				path = "";
			}
		}
		String last = names[names.length - 1];
		path = path.length() == 0 ? last : path + "." + last;
		return alias == null ? path : alias + "." + path;
	}
}
