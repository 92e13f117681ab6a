package br.com.lantatra.jheat.xml.updatetype;

import javax.servlet.http.HttpServletRequest;

public interface Updatable {
	
	boolean isEditable();
	
	public String getFieldName();
	
	public String getWidth();
	
	/**
	 * count tells repeated fields of one form apart; UpdateAutocomplete appends it to the
	 * parameter name only when it is greater than zero.
	 */
	public Object get(HttpServletRequest request, int count) throws Exception;

	public String getAlign();
	
	/**
	 * Inserir o elemento <code>object</code> na Session.
	 * 
	 * @param request - HttpServletRequest
	 * @param object - objeto a ser inserido
	 * @param create - se verdadeiro, temos um objeto sendo criado, caso falso temos um objeto sendo atualizado.
	 * @throws Exception
	 */
	public void put(HttpServletRequest request, Object object, boolean create) throws Exception;
	
	
}
