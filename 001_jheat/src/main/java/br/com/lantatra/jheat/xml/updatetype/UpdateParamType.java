package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.service.Selectable;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: UpdateParamType</p>
 * <p>Description: Interface que define um metodo para recuperar o valor do parametro que vem do request
 * </p>
 */
public interface UpdateParamType<E extends Selectable> extends ParamType<E> {
	
	/**
	 * Reads the submitted value of this parameter back from the request; index selects the row of
	 * a repeated field.
	 */
	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception;
	/**
	 * Builds the edit markup.
	 */
	public String getHtml(E type, ClassMapping mappingEntity, ParamCollection page, boolean isCollection, boolean isInsert, String variableName, String fieldNameController);
	
}
