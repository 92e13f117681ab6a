/*
 * JSP tag that renders a collection kept in the HTTP session as an HTML table, one row per item
 * with a hidden input, an escaped label and an optional delete link. doStartTag derives the
 * session key from the property name of the collection attribute plus the suffix "collection". It
 * writes the table only when that collection exists and is non-empty, and it never evaluates the
 * tag body.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;

public class AjaxCollection extends JHeatTag {

	public static final String SHOW_AJAX_ITEMS = "showAjaxItems";
	
	public static final String COLLECTION = "collection";
	
	public static final String ON_DELETE = "onDelete";

	private static final long serialVersionUID = -5477482124967071391L;
	    
    private String collection;
    
    private String onDelete;
    
       
	public AjaxCollection() {
		super();
	}

	/**
	 * @return the collection
	 */
	public String getCollection() {
		return this.collection;
	}

	/**
	 * @param collection the collection to set
	 */
	public void setCollection(String collection) {
		this.collection = collection;
	}	
			
	/**
	 * @return the onDelete
	 */
	public String getOnDelete() {
		return this.onDelete;
	}

	/**
	 * @param onDelete the onDelete to set
	 */
	public void setOnDelete(String onDelete) {
		this.onDelete = onDelete;
	}
	
	public int doStartTag() throws JspException {
		// discovers property name and the collection in the session
		String collectionName = BuilderUtils.getPropertyName(this.getCollection());
		// For example, a property name items gives the session key itemscollection.
		Object object = this.getSession().getAttribute(collectionName + COLLECTION);
		// gets collection
		Collection<?> collection;
		if (object != null && (collection = (Collection<?>)object).size() != 0) {			
			Iterator<?> iterator = collection.iterator();
			StringBuffer builder = new StringBuffer("<table class=\"yellowTable\"><tbody>");
			while (iterator.hasNext()) {
				// Every element must be an AjaxItem; any other type throws ClassCastException.
				AjaxItem ajaxItem = (AjaxItem)iterator.next();
				builder.append("<tr class=\"even\">");
				builder.append("<td>");
				String itemValue = ajaxItem.getValue() != null ? String.valueOf(ajaxItem.getValue()) : "";
				// The input is named after the tag's collection attribute so every item value is
				// posted under that name; a null value becomes an empty string.
				builder.append("<input class=\"hidden\" type=\"hidden\" name=\"" + this.getCollection() + "\" value=\"" + StringEscapeUtils.escapeHtml(String.valueOf(itemValue)) + "\">");
				builder.append("<span class=\"valuesColumn\">");
				builder.append(ajaxItem.getName() != null ? StringEscapeUtils.escapeHtml(String.valueOf(ajaxItem.getName())) : "");
				builder.append("</span>");
				builder.append("</td>");				
				if (this.getOnDelete() != null) {
					String url = this.getOnDelete();
					// Each occurrence of the text onDelete in the URL becomes &itemValue= plus the
					// JavaScript-escaped value, e.g. remove('x.do?a=1onDelete') with value 7 gives
					// remove('x.do?a=1&itemValue=7'); the result is then HTML-escaped for the
					// onClick attribute.
					url = url.replace(ON_DELETE, "&itemValue=" + StringEscapeUtils.escapeJavaScript(String.valueOf(itemValue))); 
					builder.append("<td align=\"center\" width=\"50\">");
					builder.append("<span style=\"text-align:center;\"><a style=\"cursor:pointer;\" ");
					builder.append("onClick=\"" + StringEscapeUtils.escapeHtml(url) + "\">");
					builder.append(message("pageOptions.delete"));
					builder.append("</a></span>");
					builder.append("</td>");
				}
				builder.append("</tr>");
			}
			builder.append("</tbody></table>");
			this.write(builder.toString());									
		}
		return SKIP_BODY;
	}
	
	/**
	 * Clears both attributes after the parent's release so no value carries into the next use of
	 * the instance.
	 */
	public void release(){
		super.release();
		
		this.collection = null;
		this.onDelete = null;
	}
}
