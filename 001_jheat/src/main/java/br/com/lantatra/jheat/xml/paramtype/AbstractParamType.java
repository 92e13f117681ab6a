package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Provê uma implementação básica do mecanismo de persistência de IDs de objetos selecionados em um parâmetro do tipo
 * {@link Selectable}.
 */
public abstract class AbstractParamType<E extends Selectable> implements ParamType<E> {

    public Object get(E paramType, HttpServletRequest request) throws Exception {
	String count = (String) request.getAttribute("count");
	// A non-blank "count" request attribute such as "3" becomes the suffix "_3", so repeated rows
	// get distinct field names. A null or blank attribute gives no suffix.
	count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;
	String id = request.getParameter(BuilderUtils.getPropertyName(paramType.getName() + count));	
	// A missing or non-numeric id makes the Long constructor throw and gives null. A failure
	// of the lookup itself is passed on to the caller.
	Long longId;
	try {
	    longId = new Long(id);			
	} catch (final NumberFormatException e) {
	   // NumberFormatException - se o ID for nulo ou não numérico
	   return null;
	}
	return ImplDAO.findById(longId, paramType.getType());
    }
	
    public void put(E paramType, HttpServletRequest request, Object object, boolean errorFlag) throws Exception {
	String count = (String) request.getAttribute("count");
	count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;
	Object value = ReflectionHelper.getField(object, paramType.getName());		
	// Stores the field value under the same suffixed name that get reads from.
	request.setAttribute(BuilderUtils.getPropertyName(paramType.getName() + count), value);
    }
}
