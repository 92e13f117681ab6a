/*
 * Server-side methods for DWR calls that render a page mapping inside the current request and
 * return the output to the browser. Each method goes through the DWR ExecutionContext, where
 * forwardToString runs the mapping and returns its output as text. Some methods then read request
 * attributes that the forwarded code set, so the forward must run before those reads.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.xml.restrictions.Restriction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import uk.ltd.getahead.dwr.ExecutionContext;

public class AjaxLoader {
	/**
	 * Appends id directly to mapping, so the mapping must end where the id belongs, e.g.
	 * "/detail.do?id=" with id "7" forwards to "/detail.do?id=7"; the id is returned next to the
	 * rendered text.
	 */
	public String[] loadDetails(String id, String mapping) throws ServletException, IOException {
		String[] returnContent = new String[2];
		returnContent[0] = id;
		returnContent[1] = ExecutionContext.get().forwardToString(mapping+id);
		return returnContent;
	}

	public String[] loadList(String id,String mapping) throws ServletException, IOException {
		String[] returnContent = new String[2];
		returnContent[0] = id;
		returnContent[1] = ExecutionContext.get().forwardToString(mapping);
		return returnContent;
	}

	public String[] getBody(String id,String mapping) throws ServletException, IOException {
		String[] returnContent = new String[2];
		returnContent[0] = id;
		returnContent[1] = ExecutionContext.get().forwardToString(mapping);
		return returnContent;
	}

	public boolean isCalledBiometric(String mapping) throws ServletException, IOException {
		ExecutionContext.get().forwardToString(mapping);

		HttpServletRequest request = ExecutionContext.get().getHttpServletRequest();
		// The attribute is read from the same request the forward just used, so it holds whatever
		// the forwarded mapping stored there.
		Boolean calledBiometric = (Boolean) request.getAttribute("resultPreCondition");
		return calledBiometric;
	}

	public String invokeValidateProperty(String mapping) throws ServletException, IOException {
		ExecutionContext.get().forwardToString(mapping);

		HttpServletRequest request = ExecutionContext.get().getHttpServletRequest();
		String messageError = (String) request.getAttribute("messager_error_property");
		return messageError;
	}

	public String stayAliveServer() {
		ExecutionContext.get().getSession().getAttribute("");
		return "";
	}

	@SuppressWarnings("unchecked")
	public Object[] loadField(String mapping,String idField,String moreParameters,String collection) throws ServletException, IOException {
		// Takes the query after "?", e.g. "/f.do?action=x&city_items=1" gives
		// "action=x&city_items=1"; with no "?" the query is empty and split yields one empty key.
		String paramsUrl = StringUtils.substringAfter(mapping, "?");

		String[] params = paramsUrl.split("&");
		List<Restriction> restrictions = new ArrayList<Restriction>();

		for (String param : params) {
			String[] keyValue = param.split("=");
			// Each key except "action" becomes an equals restriction on the key with
			// "_"+collection removed, so city_items with collection "items" gives city; collection
			// is read as a regular expression here.
			if(!keyValue[0].equals("action")){
				restrictions.add(new Restriction("", "", "equals", keyValue[0].replaceAll("_"+collection, ""), "request"));
			}
		}

		ExecutionContext execution = ExecutionContext.get();
		HttpServletRequest request =  execution.getHttpServletRequest();
		// These attributes are set before the forward so the forwarded code can read them; its
		// result comes back in the updateField attribute.
		request.setAttribute("restrictionsField", restrictions);
		request.setAttribute("collection", collection);
		execution.forwardToString(mapping+"&"+moreParameters);
		request.getAttribute("updateField");

		return new Object[]{idField,request.getAttribute("updateField")};
	}

}
