/*
 * Appends, after each displaytag row, a hidden extra table row holding an empty div that a page
 * can later fill with details for that row. finishRow reads the row object's id through the class
 * mapping in the session's configuration. It then passes the class's simple name plus that id to
 * retornaLinha, which builds the markup.
 */
package br.com.lantatra.jheat.webcontent.utils;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import org.displaytag.decorator.TableDecorator;

public class AjaxBasicWrapper extends TableDecorator{
	/**
	 * Retorna a string construida para representar uma linha na tabela
	 */
	public final String retornaLinha(String nomeId, String valorId, int numeroColunas){	
		StringBuffer saida = new StringBuffer();
		saida.append("<tr id=\""+valorId+"table" +"\" style=\"display:none;margin-top:-10px;margin:0px;padding:0px;\">"
				+"<td colspan=\""+numeroColunas+"\"><div id=\""+nomeId+valorId+"\" style=\"display:none;margin:0px;padding:0px;\"></div></td>"
				+ "</tr>");							
		return saida.toString();
	}
	

	@Override
	public final String finishRow() {
		Object object = getCurrentRowObject();
		Class classObject = object.getClass();
		Class klass = classObject;		
		// The session must already hold the configuration under this key, and it must map the
		// row's class, or this call fails.
		JHeatConfiguration configuration = (JHeatConfiguration) this.getPageContext().getSession().getAttribute("jHeatConfiguration");
		ClassMapping classMapping = configuration.getClassMapping(classObject.getName());		
		String idName = classMapping.getIdName();
		Object id = ReflectionHelper.getField(object, idName);
		if(id == null){
			return "";
		}
		// Example: a Cliente row with id 7 yields tr id "Cliente7table" and div id "viewCliente7";
		// a null id produces no extra row.
		return this.retornaLinha("view", (klass.getSimpleName()+id.toString()), this.tableModel.getNumberOfColumns());
	}	
	
}
