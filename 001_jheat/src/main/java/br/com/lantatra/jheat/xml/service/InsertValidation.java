package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import org.dom4j.Element;

/**
 * Classe responsável por definir os métodos chamados antes de uma persistência de objeto ("periodo de validacao"). Esta
 * implementacao encapsula informacoes referentes a classe que sera inserida.
 */
public class InsertValidation extends MethodCollection {

	private Class klass;

	public InsertValidation(Element element, ParamCollection collection) {
		super(element, collection);
		parseClass(element.attributeValue("class"));
	}

	public Class getKlass() {
		return klass;
	}

	/**
	 * A missing or empty "class" attribute leaves klass null. An unknown class name fails while
	 * the configuration is parsed.
	 */
	protected void parseClass (String className) {
		try {
			if (className != null && !"".equals(className)) {
				klass = Class.forName(className);
			} else {
				klass = null;
			}
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
	}

	/**
	 * Needs a "class" attribute; with klass null this throws NullPointerException. The class needs
	 * an accessible no-argument constructor.
	 */
	public Object instanceObjectValidation() throws InstantiationException, IllegalAccessException {
		return klass.newInstance();
	}
	
}
