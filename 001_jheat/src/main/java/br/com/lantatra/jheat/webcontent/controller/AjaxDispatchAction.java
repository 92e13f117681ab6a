/*
 * Loads an object by id and class name, both taken from request parameters, reads one property of
 * it, and forwards with that value. The two handlers differ only in how the class is resolved:
 * dispatchHiddenGroup requires a configured class mapping, while dispatchHidden falls back to
 * loading the class by name. dispatch wraps the lookup in HibernateUtil request counting, and
 * ClassSolution carries the id, name and mapping to the Getter callback.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AjaxDispatchAction extends AbstractJHeatAction {
	/**
	 * Default handed to getLong for the 'id' parameter.
	 */
	public static final long UNKNOW = -1;
	public static final long COMPONENT = 0;

	public static final String ID = "id";
	public static final String CLASS = "class";
	public static final String PROPERTY = "property";
	public static final String FOWARD = "foward";

	public ActionForward dispatchHiddenGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		return dispatch(mapping, form, request, response, new Getter() {
			public Object get(ClassSolution solution) {
				if (!solution.hasClassMapping()) throw new JHeatException("Class Mapping not found: "
					+ solution.getClassName());
				return ImplDAO.findById(solution.getId(), solution.getClassMapping().getKlass());
			}
		});
	}

	public ActionForward dispatchHidden(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		return dispatch(mapping, form, request, response, new Getter() {
			public Object get(ClassSolution solution) {
				return ImplDAO.findById(solution.getId(), solution.getKlass());
			}
		});
	}

	/**
	 * The property value is stored under the class name itself, so the forwarded page reads it by
	 * that name. The forward name comes from the request's 'foward' parameter.
	 */
	public ActionForward dispatch(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response, Getter getter) throws Exception {
		// The decrement in finally keeps the count balanced even when the lookup or the reflection
		// throws.
		HibernateUtil.incrementNumberRequests();
		try {
			long id = getLong(request, ID, UNKNOW);
			String className = request.getParameter(CLASS);
			String property = request.getParameter(PROPERTY);

			ClassSolution solution = new ClassSolution(id, className, request);
			Object object = getter.get(solution);
			Object filedValue = ReflectionHelper.getField(object, property);

			request.setAttribute(className, filedValue);
			return mapping.findForward(request.getParameter(FOWARD));
		} finally {
			HibernateUtil.decrementNumberRequests();
		}
	}

	/**
	 * Holds the lookup key. The Class is resolved on first request and cached in klass.
	 */
	private static class ClassSolution implements Serializable {
		private static final long serialVersionUID = 1L;
		private long id;
		private String name;
		private Class klass;
		private ClassMapping classMapping;

		ClassSolution(long id, String className, HttpServletRequest request) throws Exception {
			this.id = id;
			this.name = className;
			this.classMapping = getConfiguration(request).getClassMappingByName(className);
			// A class read by its name alone must still be mapped, itself or through a superclass.
			if (this.classMapping == null) getConfiguration(request).getClassMapping(className);
		}

		public long getId() {
			return id;
		}

		/**
		 * A mapped class takes precedence over Class.forName. A class that cannot be found is
		 * wrapped in JHeatException.
		 */
		public Class getKlass() {
			if (klass == null) {
				try {
					this.klass =
						hasClassMapping() ? getClassMapping().getKlass() : Class.forName(getClassName());
				} catch (ClassNotFoundException e) {
					throw new JHeatException(e);
				}
			}
			return this.klass;
		}

		public String getClassName() {
			return this.name;
		}

		public boolean hasClassMapping() {
			if (this.classMapping != null) return true;
			return false;
		}

		public ClassMapping getClassMapping() {
			return classMapping;
		}
	}

	interface Getter {
		public Object get(ClassSolution solution);
	}
}
