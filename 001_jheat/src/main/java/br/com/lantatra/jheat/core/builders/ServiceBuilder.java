/*
 * Turns parsed flow and service definitions into JSP markup strings: labels, inputs, fieldsets and
 * tables carrying JSTL expressions that are resolved when the page is rendered. Each kind of param
 * has its own method, and appendUpdateParam sends each displayable to the matching method while
 * framing them all in one table. appendUpdateComponentCollection reuses appendUpdateParam to build
 * a hidden detail row for every item. The two appendCollectionParam overloads also write refresh
 * calls into the shared javaScript buffer, which callers read through getJavaScript; every call
 * stays in that buffer until clearJavaScript replaces it.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.display.ServiceDisplayable;
import br.com.lantatra.jheat.xml.entity.Argument;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.JHeatTag;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateComponentCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateConstanstsGroup;
import br.com.lantatra.jheat.xml.updatetype.UpdateEnumCombo;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;
import br.com.lantatra.jheat.xml.updatetype.UpdateRadioGroup;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;

import org.apache.commons.lang.StringUtils;

/**
 * Depends on getConfiguration, inherited from FormBuilder, for class mappings, the tag prefix and
 * the declared tags.
 */
public abstract class ServiceBuilder extends FormBuilder
{
	protected static final String JAVA_SCRIPT = "JAVA_SCRIPT";
	protected final String FILE_KEY_ENCTYPE = "ENCTYPE";
	protected final String FILE_KEY_FORM_SUBMIT = "SUBMIT";
	/**
	 * Shared by all calls on one builder, and only the two appendCollectionParam overloads write
	 * to it. It can hold c:if tags as well as script, so its content only works once it is
	 * processed as JSP.
	 */
	protected StringBuilder javaScript;

	public ServiceBuilder(JHeatConfiguration configuration) 
	{
		super(configuration);
		// Starts with an empty buffer, so getJavaScript and the collection methods never find it
		// null.
		clearJavaScript();
	}
	
	public void clearJavaScript() 
	{
		// Swaps in a new buffer, so nothing appended earlier survives.
		javaScript = new StringBuilder();
	}
	
	public String getJavaScript() 
	{
		// Wraps everything accumulated so far in one script element; an empty buffer still gives
		// an empty script element, not an empty string.
		return new StringBuilder("\n<script type=\"text/javascript\">")
				.append(javaScript.toString())
				.append("\n</script>").toString();
	}

	/**
	 * Renders the label and control for one step param and returns them as a string; a param whose
	 * scope is not user produces an empty string. Boolean, file and text types return early with
	 * their own controls. Every other type falls through to a single text or password input whose
	 * mask, key handler and value expression depend on the type.
	 */
	protected String appendStepParam(StepParam stepParam) 
	{
		if(!stepParam.getScope().isUser()){
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		// Picks the line break: the last of an inline run gets two breaks to end the row with a
		// gap, a param followed by an inline one gets none so the next control sits beside it, and
		// a standalone param gets one. When both flags are set, isLastInline wins.
		String quebraLinha = stepParam.isLastInline() ? "<br/><br/>" : (stepParam.isNextInline() ? "" : "<br/>");
		
		String style = "";
		// Only params inside an inline run get the inline style, and the style goes on the label
		// alone.
		if(stepParam.isNextInline() || stepParam.isLastInline())
			style = " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:"+stepParam.getPaddingLeft()+"px;\"";
		
		String maskDescription = stepParam.getMaskDetail();
		// The detail is wrapped in a span only when it is present.
		if (!StringUtils.isEmpty(maskDescription))
			maskDescription = new StringBuilder("<span id=\"mask-description\">(").append(maskDescription).append(")</span>").toString();
		
		String required = "";
		if (stepParam.isRequired())
			required = "*";
		
		// The label's for attribute uses the raw param name, while the label id and the control's
		// name and id use the converted property name.
		String property = BuilderUtils.getPropertyName(stepParam.getName());
		buffer.append(new StringBuilder("<label id=\"")
			.append(property)
			.append("_label\" ")
			.append(style)
			.append(" for=\"").append(stepParam.getName()).append("\">")
			.append(stepParam.getDisplayName()).append(":&nbsp;")
			.append(required)
			.append("</label>").toString());
		
		// The checkbox value is the request param when one was posted, else the page variable of
		// the same name. It is marked checked only when the request param equals true, so on a
		// first render, with no request param, it is unchecked even when the page variable is
		// true.
		if (stepParam.getPropertyType().equals(PropertyType.BOOLEAN))
		{
			buffer.append(new StringBuilder("<input class=\"checkbox\" type=\"checkbox\" name=\"")
				.append(property).append("\" id=\"").append(property)
				.append("\" style=\"border: none\" onchange=\"onChange(this)\" value=\"${fn:escapeXml(param.")
				.append(property).append(" != null ? param.").append(property).append(" : ")
				.append(property).append(")}\" ${param.").append(property).append(" eq true ? \"checked\" : \"\"}/>")
				.append(maskDescription)
				.append(quebraLinha).toString());
			return buffer.toString();
		}
		else if (PropertyType.FILE.equals(stepParam.getPropertyType()))
		{
			// Uses the Struts html:file tag bound to JHeatFormBean at the param path instead of
			// the property name, and writes no value.
			buffer.append("<html:file name=\"JHeatFormBean\" property=\"");
			buffer.append(new StringBuilder(String.valueOf(stepParam.getParamPath())).append("\" />")
				.append(maskDescription)
				.append(quebraLinha).toString());
			return buffer.toString();
		}
		else if (PropertyType.TEXT.equals(stepParam.getPropertyType()))
		{
			// The textarea is a fixed 50 by 5. Its body uses the same request-then-page-variable
			// fallback as the checkbox, escaped for XML.
			buffer.append(new StringBuilder("\n<textarea class=\"textarea\" style=\"margin-bottom:8px;\" cols=\"50\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\" rows=\"5\" id=\"")
				.append(property).append("\" name=\"").append(property).append("\">").toString());
			buffer.append(new StringBuilder("${fn:escapeXml(param.").append(property).append(" != null ? param.")
				.append(property).append(" : ").append(property).append(")}</textarea>")
				.append(maskDescription)
				.append(quebraLinha).toString());
			return buffer.toString();
		}
		
		// Every type that reaches this point is a text input unless the PASSWORD branch below
		// changes it.
		String typeInput = "text";
		
		String mask = stepParam.getMask();
		String maskOnKey = "";
		String maxlength = stepParam.getMaxlength();
		String valueInput = "";
		String cssDate = "";
		
		// Date and time types get a default mask only when none is configured. For example, a DATE
		// param with no mask gets 99/99/9999, while one configured as 99/9999 keeps its own.
		// PASSWORD changes only the input type.
		if (PropertyType.DATE.equals(stepParam.getPropertyType())
				|| PropertyType.CALENDARDATE.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask))
				mask = "99/99/9999";
		}
		else if (PropertyType.TIMESTAMP.equals(stepParam.getPropertyType())
				|| PropertyType.CALENDAR.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask)){
				mask = "99/99/9999 99:99:99";	
			}
		}
		else if (PropertyType.SIMPLETIMESTAMP.equals(stepParam.getPropertyType())
				|| PropertyType.SIMPLECALENDAR.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask))
				mask = "99/99/9999 99:99";
		}
		else if (PropertyType.MONTHYEAR.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask))
				mask = "99/9999";
		}
		else if (PropertyType.TIME.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask))
				mask = "99:99:99";
		}
		else if (PropertyType.HOURMINUTE.equals(stepParam.getPropertyType()))
		{
			if (StringUtils.isEmpty(mask))
				mask = "99:99";
		}
		else if (PropertyType.PASSWORD.equals(stepParam.getPropertyType()))
		{
			typeInput = "password";
		}
			
		// The mask has effect only through this keypress handler. Types whose name ends in "both"
		// get no handler, so for them the mask does nothing in this method.
		if (!StringUtils.isEmpty(mask) && !stepParam.getPropertyType().getName().endsWith("both"))
			maskOnKey = new StringBuilder("onkeypress=\"return txtBoxFormat(this, '").append(mask).append("',event);\"").toString();
		
		//formata os valores latino-americanos
        if (PropertyType.MONEY.equals(stepParam.getPropertyType())) {
            // Converts a request value in Latin-American format back to a number before
            // formatting. For example, "1.234,56" becomes "1234,56" after the dots are removed,
            // then "1234.56". When there is no request param, the value falls back to the page
            // variable of the same name. Text that is not a number is shown as it was typed.
            valueInput = new StringBuilder("param." ).append(property).append(" eq null ? " )
        			.append(property).append(" : " )
        			.append("fn:replace(fn:replace(param." ).append(property).append(",'.',''),',','.')").toString();
        	// The fallback expression and the pattern text, attribute syntax included, are handed
        	// to BuilderUtils.formatNumber, and its output is used as the value attribute as it
        	// stands.
        	valueInput = BuilderUtils.formatNumber(valueInput, property, "pattern=\"###,##0.00\"");
            // Money gets Format.money on keypress only when no mask handler was set above, so a
            // configured mask takes its place.
            if (StringUtils.isEmpty(maskOnKey)&& !stepParam.getPropertyType().getName().endsWith("both"))
                maskOnKey = "onkeypress=\"return Format.money(this,event);\"";
        }
        else if(PropertyType.DECIMAL.equals(stepParam.getPropertyType()) || PropertyType.DOUBLE.equals(stepParam.getPropertyType()) || PropertyType.BIGDECIMAL.equals(stepParam.getPropertyType())) {
            // Uses the same Latin-American conversion as money, but with the pattern 0.##### and
            // at most two fraction digits. It adds no key handler, so one exists only when a mask
            // was configured.
            valueInput = new StringBuilder("param." ).append(property).append(" eq null ? " )
        			.append(property).append(" : " )
        			.append("fn:replace(fn:replace(param." ).append(property).append(",'.',''),',','.')").toString();
        	valueInput = BuilderUtils.formatNumber(valueInput, property, "pattern=\"0.#####\" maxFractionDigits=\"2\"");
        }
        else if (PropertyType.PERCENTAGE.equals(stepParam.getPropertyType())) {
            // Percentages use the same pattern and the same Format.money fallback handler as
            // money.
            valueInput = new StringBuilder("param." ).append(property).append(" eq null ? " )
        			.append(property).append(" : " )
        			.append("fn:replace(fn:replace(param." ).append(property).append(",'.',''),',','.')").toString();
        	valueInput = BuilderUtils.formatNumber(valueInput, property, "pattern=\"###,##0.00\"");
            if (StringUtils.isEmpty(maskOnKey)&& !stepParam.getPropertyType().getName().endsWith("both"))
                maskOnKey = "onkeypress=\"return Format.money(this,event);\"";
        }
        else if (!typeInput.equals("password"))
		{
        	// Any other non-password type echoes the request value, falling back to the page
        	// variable, escaped for XML. A password input keeps the empty value, so what the user
        	// typed is not written back into the page.
        	valueInput = new StringBuilder("${fn:escapeXml(param." ).append(property).append(" != null ? param." )
        			.append(property).append(" : " )
        			.append(property).append( ")}").toString();
		}
		
		// Only DATE gets the extra format class; CALENDARDATE shares the date mask but not this
		// class.
		cssDate = PropertyType.DATE.equals(stepParam.getPropertyType()) ? " format-d-m-y" : "";
			
		// The class is the input type plus the optional date class; for example a DATE param gives
		// class="text format-d-m-y".
		buffer.append(new StringBuilder("<input class=\"")
			.append(typeInput).append(cssDate).append("\" type=\"").append(typeInput)
			.append("\" name=\"").append(property).append("\" id=\"").append(property).append("\" size=\"")
			.append(stepParam.getSize()).append("\" value=\"").append(valueInput).append("\"")
			.toString());
		
		// Closes the input with the key handler, maxlength and highlight handlers, then adds the
		// mask description and the line break chosen at the start.
		buffer.append(new StringBuilder(maskOnKey)
			.append(" maxlength=\"").append(maxlength)
			.append("\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\"/>")
			.append(maskDescription)
			.append(quebraLinha).toString());
		return buffer.toString();
	}
	
	/**
	 * Emits a label and then the markup supplied by the finger param itself, always ending with a
	 * single break whatever its inline settings.
	 */
	protected String appendFingerParam(FingerParam fingerParam, boolean isCollectionParam){
		
		StringBuilder buffer = new StringBuilder();
		
		String required = "";
		if (fingerParam.isRequired()){
			required = "*";
		}
		
		String property = BuilderUtils.getPropertyName(fingerParam.getName());
		buffer.append(new StringBuilder("\n<label id=\"")
			.append(property)
			.append("_label\"")
			.append(" for=\"").append(fingerParam.getName()).append("\">")
			.append(fingerParam.getDisplayName()).append(":&nbsp;")
			.append(required)
			.append("</label>").toString());
		
		buffer.append(new StringBuilder("\n").append(fingerParam.getHtml()).toString());

		buffer.append("<br/>");
		
		return buffer.toString();
	}	
	
	protected String appendSelectParam(SelectParam selectParam)
	{
		ClassMapping classMapping = null;
		// When getClassMapping throws JHeatException, the mapping stays null and getHtml is still
		// called with it.
		try {classMapping = getConfiguration().getClassMapping(selectParam.getType().getName());}
		catch (JHeatException e) {}
		return selectParam.getHtml(classMapping);
	}
	
	/**
	 * Unlike appendSelectParam, a missing mapping is an error here when the collection refers to a
	 * session property or uses Insert. Any exception from the lookup counts as not found.
	 */
	protected String appendCollectionParam(CollectionParam collectionParam){
		ClassMapping classMapping = null;
		// Testing the runtime class of the param type with isAssignableFrom is the same as asking
		// whether the param type is an instance of Insert.
		boolean isInsert = Insert.class.isAssignableFrom(collectionParam.getParamType().getClass());
		try {classMapping = getConfiguration().getClassMapping(collectionParam.getType().getName());}	catch (Exception e){}
		if ((collectionParam.hasSessionPropertyRef() || isInsert) && classMapping == null) {
			throw new JHeatException(new StringBuilder("Not found ClassMapping of '").append(collectionParam.getType().getName()).append("'").toString());
		}
		// For Insert collections, queues a JHeat.refreshObjects call for this collection in the
		// shared buffer. For example, flow orders, step add and collection items give
		// /JHeatFlowAction.do?action=refreshObjects&flowName=orders&step=add&collection=items.
		if (isInsert) {
			boolean restricted = false;
			AccessRestriction accessRestriction = collectionParam.getAccessRestriction(AccessType.EDIT);
			if (accessRestriction != null) {
				String restriction = accessRestriction.getRestriction("object");
				// The EDIT restriction expression becomes the test of a c:if that opens before the
				// queued call and closes after it, so the call exists on the page only when the
				// restriction holds.
				restriction = new StringBuilder("<c:if test=\"${").append(restriction).append("}\">\n").toString();
				javaScript.append(restriction);
				restricted = true;
			}
			javaScript.append("JHeat.refreshObjects('");
			javaScript.append(collectionParam.getName());
			javaScript.append("', '', '/JHeatFlowAction.do?action=refreshObjects");
			javaScript.append("&flowName=");
			// Requires the parameterizable to be a StepMethod; any other kind fails with a
			// ClassCastException.
			javaScript.append(((StepMethod)collectionParam.getParameterizable()).getFlow().getName());
			javaScript.append("&step=");
			javaScript.append(collectionParam.getParameterizable().getName());
			javaScript.append("&collection=");
			javaScript.append(collectionParam.getName());
			javaScript.append("');");
			
			if (restricted)
				javaScript.append("</c:if>\n");
		}
		return collectionParam.getHtml(classMapping);
	}
	
	/**
	 * Applies the same refresh logic to collections inside an update param, but uses action
	 * fillCollectionUpdate and queues a call only when the collection has a listing or include
	 * method. Any exception from the lookup or the rendering is printed and rethrown as a
	 * JHeatException naming the flow and the collection.
	 */
	protected String appendCollectionParam(UpdateCollection updateCollection, boolean collectionParam){
		StringBuilder buffer = new StringBuilder();
		
		try {
			ClassMapping classMapping = getConfiguration().getClassMapping(updateCollection.getType().getName());
			boolean isInsert = UpdateInsert.class.isAssignableFrom(updateCollection.getParamType().getClass());
			if (isInsert && (updateCollection.hasListingMethod() || updateCollection.hasIncludeMethod()))
			{
				boolean restricted = false;
				AccessRestriction accessRestriction = updateCollection.getAccessRestriction(AccessType.EDIT);
				if (accessRestriction != null) {
					String restriction = accessRestriction.getRestriction("object");
					restriction = new StringBuilder("<c:if test=\"${").append(restriction).append("}\">\n").toString();
					javaScript.append(restriction);
					restricted = true;
				}
				
				// No call is queued when getUpdate() is a component collection. For component
				// collections, appendUpdateParam writes inline refresh scripts with a row count
				// instead.
				if (!UpdateComponentCollection.class.isInstance(updateCollection.getUpdate())) {
					javaScript.append("JHeat.refreshObjects('");
					javaScript.append(updateCollection.getName());
					javaScript.append("', '', '/JHeatFlowAction.do?action=fillCollectionUpdate");
					javaScript.append("&flowName=");
					javaScript.append(updateCollection.getUpdate().getStep().getFlow().getName());
					javaScript.append("&step=");
					javaScript.append(updateCollection.getUpdate().getStep().getName());
					javaScript.append("&collection=");
					javaScript.append(updateCollection.getName());
					javaScript.append("&updateParam=");
					// Strips the itemComponent prefix that appendUpdateComponentCollection adds
					// while rendering, so the URL carries the component's own name; for example
					// itemComponentphones becomes phones.
					String upNameAux = updateCollection.getUpdate().getName().replaceAll("itemComponent", "");
					javaScript.append(upNameAux);
					javaScript.append("');");
				}
				
				if (restricted)
					javaScript.append("</c:if>\n");
			}
			buffer.append(updateCollection.getHtml(classMapping, collectionParam));
		}
		catch(Exception e) {
			e.printStackTrace();
			//TODO melhorar essa mensagem de erro
			throw new JHeatException(new StringBuilder("Error parsing flow: ").append(updateCollection.getUpdate().getStep().getFlow().getName())
				.append(" - Collection param: ").append(updateCollection.getName()).toString());
		}		
		return buffer.toString();
	}
	
	/**
	 * Renders a read-only fieldset for a session param. Each displayable is wrapped in a c:if when
	 * it has a READ restriction and is then dispatched by its type. An empty displayable list
	 * gives an empty string.
	 */
	protected String appendSessionParam(SessionParam sessionParam, Parameterizable parameterizable, boolean collectionParam)
	{
		StringBuilder buffer = new StringBuilder();
		
		if (!sessionParam.getDisplayables().isEmpty()){
			buffer.append(new StringBuilder("\n<fieldset name=\"sessionParam\" class=\"").append(sessionParam.getStyleClass()).append("\" >").toString());
			buffer.append(new StringBuilder("\n<legend>").append(sessionParam.getDisplayName()).append("</legend>").toString());
			// Stores the value found under the param's name into session scope under the same
			// name.
			buffer.append(new StringBuilder("<c:set var=\"")
				.append(sessionParam.getName())
				.append("\" value=\"${").append(sessionParam.getName()).append("}\" scope=\"session\" />").toString());
			buffer.append("\n<table class=\"yellowTable\">");
		}
		// Set when a closing InnerHTML has already ended the table and fieldset, so the end of the
		// method does not close them a second time.
		boolean finalizarTabela = false;
		
		for (Displayable displayable : sessionParam.getDisplayables()) 
		{
			boolean restricted = false;

			if (Accessable.class.isInstance(displayable))
			{
				Accessable propertyAccess = (Accessable)displayable;
				AccessRestriction accessRestriction = propertyAccess.getAccessRestriction(AccessType.READ);
				if (accessRestriction != null) {
					String restriction = accessRestriction.getRestriction("object");
					restriction = new StringBuilder("<c:if test=\"${").append(restriction).append("}\">\n").toString();
					buffer.append(restriction);
					restricted = true;
				}
			}
			
			// isAssignableFrom on the runtime class matches the listed class or one of its
			// supertypes, not its subclasses. A displayable whose class extends DisplayProperty
			// matches none of these branches and adds nothing except its c:if.
			if (displayable.getClass().isAssignableFrom(DisplayProperty.class)) {
				((DisplayProperty)displayable).appendHtml(buffer, sessionParam.getName());
			}else if (displayable.getClass().isAssignableFrom(CollectionDisplay.class))
				((CollectionDisplay)displayable).appendHTML(buffer, sessionParam.getName(), 2, parameterizable, collectionParam);
			else if (displayable.getClass().isAssignableFrom(InnerHTML.class)){
				// An InnerHTML whose order equals size minus one, for example order 3 out of 4
				// displayables, first closes the table and fieldset, so its content appears after
				// the fieldset.
				if(displayable.getOrder() == (sessionParam.getDisplayables().size()-1)){
					finalizarTabela = true;
					buffer.append("\n</table></fieldset><span class=\"spacer\"></span>");
				}
				buffer.append(appendInnerHTML((InnerHTML)displayable));
			}else if(displayable.getClass().isAssignableFrom(IncludeTag.class)){
				buffer.append(appendIncludeTag((IncludeTag)displayable));
			}
			if (restricted)
				buffer.append("</c:if>\n");
		}
		
		if (!sessionParam.getDisplayables().isEmpty() && !finalizarTabela){
			buffer.append("\n</table></fieldset><span class=\"spacer\"></span>");
		}
		
		return buffer.toString();
	}
	
	/**
	 * Renders an editable fieldset for an update param. Each displayable opens the shared table
	 * when its order is 0 or less and closes it when its order equals size minus one, so correct
	 * markup depends on orders being positions 0 to size-1. For example, with 3 displayables,
	 * order 0 opens the table and order 2 closes it. The fieldset is emitted only when there are
	 * displayables.
	 */
	protected String appendUpdateParam(UpdateParam updateParam, boolean collectionParam)
	{
		StringBuilder buffer = new StringBuilder();
		
		if (!updateParam.getDisplayables().isEmpty()) {
			buffer.append("\n<fieldset name=\"updateParam\" class=\"updateParam\">");
			buffer.append(new StringBuilder("\n<legend id=\"").append(updateParam.getName()).append("\">")
				.append(updateParam.getDisplayName()).append("</legend>").toString());
		}
		
		// Position within the current inline run, 1-based once incremented. It drops back to 0
		// when a row ends and after every displayable that takes a full-width row.
		int numberElementsInline = 0;
		for (Displayable displayable : updateParam.getDisplayables()){
			boolean restricted = false;
			String restriction = "";
			
			if (Accessable.class.isInstance(displayable))
			{
				Accessable propertyAccess = (Accessable)displayable;
				// Uses the EDIT restriction by default and the READ restriction for session
				// params. Either is evaluated against the update param's name rather than
				// "object".
				AccessRestriction accessRestriction = propertyAccess.getAccessRestriction(AccessType.EDIT);
				if(Flow.SessionParamImpl.class.isInstance(displayable))
					accessRestriction = propertyAccess.getAccessRestriction(AccessType.READ);
				if (accessRestriction != null) {
					restriction = accessRestriction.getRestriction(updateParam.getName());
					restriction = new StringBuilder("<c:if test=\"${").append(restriction).append("}\">\n").toString();
					restricted = true;
				}
			}
				
			int order = displayable.getOrder();
			
			if (UpdateProperty.class.isInstance(displayable)){
				UpdateProperty updateProperty = (UpdateProperty)displayable;

				// Incremented before rendering, so the first property in a row arrives as 1, and
				// the row renderers open a tr only in that case.
				numberElementsInline++;
				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				buffer.append(restriction);
				buffer.append(appendUpdateProperty(updateProperty,updateParam,numberElementsInline, collectionParam));
				if (restricted)
					buffer.append("</c:if>\n");
				if(updateProperty.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				// The count resets unless this property is followed by another on the same row.
				// For example, A and B marked next-inline followed by C marked last-inline give
				// counts 1, 2 and 3, then the count returns to 0.
				if((!updateProperty.isLastInline() && updateProperty.isNextInline()) == false){
					numberElementsInline = 0;
				}
			}else if (UpdateSelectProperty.class.isInstance(displayable)) {
				UpdateSelectProperty updateSelectProperty = (UpdateSelectProperty)displayable;
				
				numberElementsInline++;
				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				buffer.append(restriction);
				buffer.append(appendSelectProperty(updateSelectProperty,updateParam,numberElementsInline,collectionParam));
				if (restricted)
					buffer.append("</c:if>\n");
				if(updateSelectProperty.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				if((!updateSelectProperty.isLastInline() && updateSelectProperty.isNextInline()) == false){
					numberElementsInline = 0;
				}
			}else if (UpdateCollection.class.isInstance(displayable)) {
										
				UpdateCollection updateCollection = (UpdateCollection)displayable;

				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				
				buffer.append(restriction);
				// A full-width cell spans twice the maximum number of elements per row, because
				// each inline property takes a label cell and a value cell; for example, a maximum
				// of 3 gives colspan 6.
				buffer.append(new StringBuilder("<tr><td colspan=\"").append(updateParam.getMaximumNumberElementsInline()*2)
					.append("\" style=\"text-align:left;\">").toString());
				buffer.append(appendCollectionParam(updateCollection, collectionParam));
				
				// When the update param is itself a component collection, it is rendered once per
				// item inside the c:forEach of appendUpdateComponentCollection. For that case the
				// refresh call is written inline with the row count, and it runs in a loop bounded
				// by a page variable named index.
				if (UpdateComponentCollection.class.isInstance(updateParam)){
					boolean isInsert = UpdateInsert.class.isAssignableFrom(updateCollection.getParamType().getClass());
						if (isInsert && (updateCollection.hasListingMethod() || updateCollection.hasIncludeMethod()))
						{
							buffer.append("<script type=\"text/javascript\">");
							buffer.append("for (i = 1; i <= index; i++) { ");
							buffer.append("JHeat.refreshObjects('");
							String collectionName = updateCollection.getName();
							// With collectionParam set, the element name gets the row number, for
							// example phones_2 on the second row. countList is the varStatus
							// declared by the enclosing c:forEach.
							if (collectionParam)
								collectionName = new StringBuilder(String.valueOf(collectionName)).append("_${countList.count}").toString();
							buffer.append(collectionName);
							buffer.append("', '', '/JHeatFlowAction.do?action=fillCollectionUpdate");
							buffer.append("&flowName=");
							buffer.append(updateParam.getStep().getFlow().getName());
							buffer.append("&step=");
							buffer.append(updateParam.getStep().getName());
							buffer.append("&collection=");
							buffer.append(updateCollection.getName());
							buffer.append("&updateParam=");
							
							String upNameAux = updateParam.getName().replaceAll("itemComponent", "");
							
							buffer.append(upNameAux);
							buffer.append("&count=${countList.count}');");
							buffer.append("</script>");
						}
				}
				buffer.append("</td>");
				buffer.append("</tr>");
				if (restricted)
					buffer.append("</c:if>\n");
				if(displayable.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				numberElementsInline = 0;
			}else if (UpdateComponentCollection.class.isInstance(displayable)) {
				UpdateComponentCollection updateComponent = (UpdateComponentCollection)displayable;
				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				buffer.append(restriction);
				buffer.append(new StringBuilder("<tr><td colspan=\"").append(updateParam.getMaximumNumberElementsInline()*2)
					.append("\" style=\"text-align:left;\">").toString());
				buffer.append(appendUpdateComponentCollection(updateComponent));
				buffer.append("</td>");
				buffer.append("</tr>");
				if (restricted)
					buffer.append("</c:if>\n");
				if(displayable.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				numberElementsInline = 0;
			}
			else if (InnerHTML.class.isInstance(displayable)){
				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				buffer.append("<tr class=\"separator\">");
				buffer.append(new StringBuilder("<td colspan=\"").append(updateParam.getMaximumNumberElementsInline()*2).append("\">").toString());
				buffer.append("<strong>");
				buffer.append(appendInnerHTML((InnerHTML)displayable));
				buffer.append("</strong>");
				buffer.append("</td>");
				buffer.append("</tr>");
				
				if(displayable.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				numberElementsInline = 0;
			}else if (FingerParam.class.isInstance(displayable)){
				if(order <= 0){
					buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
				}
				buffer.append(restriction);
				buffer.append(new StringBuilder("<tr><td colspan=\"").append(updateParam.getMaximumNumberElementsInline()*2)
					.append("\" style=\"text-align:left;\">").toString());
				buffer.append(appendFingerParam((FingerParam)displayable, collectionParam));
				buffer.append("</td>");
				buffer.append("</tr>");
				if (restricted)
					buffer.append("</c:if>\n");
				if(displayable.getOrder() == updateParam.getDisplayables().size()-1)
					buffer.append("\n</table>");
				numberElementsInline = 0;
			}
		}
		// Only the fieldset is closed here; the table was closed by the displayable whose order is
		// last.
		if (!updateParam.getDisplayables().isEmpty())
			buffer.append("</fieldset><span class=\"spacer\"></span>");
		return buffer.toString();
	}
	
	/**
	 * Renders a component collection as a table with one row per item of the request variable
	 * <name>Component, plus a hidden detail row holding the component's own displayables when it
	 * has any. Nothing is produced when the component has no properties.
	 */
	protected String appendUpdateComponentCollection(UpdateComponentCollection updateComponent){
		StringBuilder buffer = new StringBuilder();
		
		if(!updateComponent.getProperties().isEmpty()){
			
			String nameComponent = updateComponent.getName();
			String displayNameComponent = updateComponent.getDisplayName();
			
			// Temporarily blanks the display name and prefixes the name with itemComponent, so the
			// nested appendUpdateParam renders an empty legend and item-scoped names. Both are
			// restored right after. If appendUpdateParam throws, the component keeps the altered
			// values.
			updateComponent.setDisplayName("");
			updateComponent.setName(new StringBuilder("itemComponent").append(nameComponent).toString());
			
			// Rendered once but inserted into every item's detail div, so it is the same text for
			// each row and depends on countList at render time to tell the rows apart.
			String updateParam = appendUpdateParam(updateComponent,true);
			
			updateComponent.setDisplayName(displayNameComponent);
			updateComponent.setName(nameComponent);
			
			// The whole block is skipped when the collection is empty; for example, a component
			// named phones tests phonesComponent.
			buffer.append(new StringBuilder("\n<c:if test=\"${!empty ").append(BuilderUtils.getPropertyName(updateComponent.getName()))
						.append("Component}\">").toString());
			
			buffer.append(new StringBuilder("\n<c:set var=\"")
				.append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component\" ")
				.append("value=\"${").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component}\" scope=\"request\" />").toString());
			
			buffer.append("\n<fieldset name=\"updateParam\" class=\"updateParam\">");
			buffer.append(new StringBuilder("\n<legend id=\"").append(updateComponent.getName()).append("\">")
				.append(updateComponent.getDisplayName()).append("</legend>").toString());
			buffer.append("\n<table class=\"yellowTable\" style=\"border-style:none\">");
			
			buffer.append("\n<thead>");
			buffer.append("\n<tr>");
			
			for(AbstractType ut : updateComponent.getProperties()){
				buffer.append("\n<th>");
				buffer.append(ut.getDisplayName());
				buffer.append("</th>");
			}
			
			if(!updateComponent.getDisplayables().isEmpty()){
				buffer.append("\n<th width=\"10%\">");
				buffer.append("Expandir");
				buffer.append("\n</th>");
			}
			buffer.append("</tr>");
			buffer.append("</thead>");
			
			buffer.append("\n<tbody>");
			// Iterates with a variable named after the id param. The varStatus countList counts
			// from 1, which the row ids, the session keys and the nested refresh scripts all rely
			// on.
			buffer.append(new StringBuilder("<c:forEach var=\"").append(BuilderUtils.getPropertyName(updateComponent.getIdParam()))
				.append("\" items=\"${").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component}\" varStatus=\"countList\">").toString());
			
			// These two request-scope variables feed the scriptlet below, which stores the current
			// item in session under the property name, an underscore and the row count; for
			// example, the second item of phones is stored as phones_2.
			buffer.append(new StringBuilder("\n<c:set var=\"")
			.append("item").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component\" ")
			.append("value=\"${").append(BuilderUtils.getPropertyName(updateComponent.getIdParam())).append("}\" scope=\"request\" />").toString());
			
			buffer.append(new StringBuilder("\n<c:set var=\"")
				.append("count").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("\" ")
				.append("value=\"${countList.count}\" scope=\"request\" />").toString());
			
			buffer.append(new StringBuilder("\n<% session.setAttribute(\""+ BuilderUtils.getPropertyName(updateComponent.getName())+"_\" + " +
							"request.getAttribute(\"count"+BuilderUtils.getPropertyName(updateComponent.getName())+"\")," +
							"request.getAttribute(\"item"+BuilderUtils.getPropertyName(updateComponent.getName())+"Component\"));%>").toString());
			
			buffer.append("\n<tr>");
			
			// Each property gets one cell. Plain properties are rendered editable against the loop
			// variable. Selects need a class mapping unless they are a constants group or an enum
			// combo, and throw when it is missing. Any other kind of property leaves its cell
			// empty.
			for(AbstractType ut : updateComponent.getProperties()){
				buffer.append("\n<td>");
				
				if(UpdateProperty.class.isInstance(ut)){
					UpdateProperty up = (UpdateProperty)ut;
					buffer.append(up.getHtml(BuilderUtils.getPropertyName(updateComponent.getIdParam()), updateComponent.getName(), "", true, false));
				}
				else if(UpdateSelectProperty.class.isInstance(ut)){
					UpdateSelectProperty us = (UpdateSelectProperty)ut;
					
					ClassMapping classMapping = null;
					if (!UpdateConstanstsGroup.class.isInstance(us.getParamType())
						&& !UpdateEnumCombo.class.isInstance(us.getParamType())){
						classMapping = getConfiguration().getClassMapping(us.getType().getName());
					
						if (classMapping == null)
							throw new JHeatException(new StringBuilder("Not found ClassMapping of '").append(us.getType().getName()).append("'").toString());
					}
					
					buffer.append(us.getHtml(classMapping, 
							null, 
							true, 
							false, 
							BuilderUtils.getPropertyName(updateComponent.getIdParam()), updateComponent.getName()));
				}
				buffer.append("</td>");
			}
			
			if(!updateComponent.getDisplayables().isEmpty()){
				buffer.append("\n<td>");
				// The link toggles the div whose id is built the same way a few lines below, for
				// example phonesComponent2 on the second row.
				buffer.append(new StringBuilder("<a style=\"cursor: pointer;\" onclick=\"switchDiv('").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component${countList.count}')\">").append("Expandir").append("</a>").toString());
				buffer.append("\n</td>");
			}
			
			buffer.append("\n</tr>");
			
			if(!updateComponent.getDisplayables().isEmpty()){
				
				buffer.append("\n<tr>");
				
				// Spans all the property columns plus the Expandir column.
				buffer.append(new StringBuilder("\n<td colspan=\"").append(updateComponent.getProperties().size()+1).append("\">").toString());
				buffer.append(new StringBuilder("\n<div id=\"").append(BuilderUtils.getPropertyName(updateComponent.getName())).append("Component${countList.count}").append("\" style=\"display:none;\">").toString());
				
				buffer.append(updateParam);
				
				buffer.append("\n</div>");
				
				buffer.append("\n</td>");
				
				buffer.append("\n</tr>");
			}
			
			buffer.append("\n</c:forEach>");
			buffer.append("\n</tbody>");
			buffer.append("\n</table>");
			buffer.append("\n</fieldset>");
			buffer.append("\n</c:if>");
		}
		return buffer.toString();
	}
	
	/**
	 * Emits the cells for one property in the shared table: a label cell and a value cell. It
	 * opens the row when the property is first in its run and closes the row when the run ends.
	 * The target is name.property when the update param has a property, and the param name
	 * otherwise.
	 */
	protected String appendUpdateProperty(UpdateProperty updateProperty,UpdateParam updateParam, int numberElementsInline, boolean collectionParam)
	{
		StringBuilder buffer = new StringBuilder();
		String target = updateParam.hasProperty() ? new StringBuilder(String.valueOf(updateParam.getName())).append(".").append(updateParam.getProperty()).toString() : updateParam.getName();		
		
		int colspan = 1;

		// The last cell of a row stretches to fill the remaining label/value pairs plus its own
		// value cell. With a maximum of 3 and this the first element, colspan is (3-1)*2+1 = 5,
		// and with the label cell the row spans 6 = 3*2 columns.
		if((updateProperty.isLastInline() || !updateProperty.isNextInline()) && numberElementsInline <updateParam.getMaximumNumberElementsInline())
		      colspan = (updateParam.getMaximumNumberElementsInline() - numberElementsInline)*2+1;
		
		if (updateProperty.isEditable())
		{
			String property = BuilderUtils.getPropertyName(updateProperty.getName());
			
			String required = "";
			if (updateProperty.isRequired())
				required = "*";
			// Only the first property of a row opens the tr and gets a real label with for; the
			// later ones get a plain span.
			if(numberElementsInline == 1){
				
				buffer.append("\n<tr>");
				
				buffer.append("<td width=\"100\">");
				buffer.append(new StringBuilder("<label id=\"")
					.append(property)
					.append("_label\"")
					.append(" for=\"").append(updateProperty.getName()).append("\">")
					.append(updateProperty.getDisplayName()).append(":&nbsp;")
					.append(required)
					.append("</label>").toString());
			}else{
				buffer.append("<td width=\"100\">");				
				buffer.append(new StringBuilder("\n\t\t<span class=\"spanform\">")
						.append(updateProperty.getDisplayName()).append(":&nbsp;")
						.append(required)
						.append("</span>").toString());
		}		

			buffer.append("</td>");
			
			
			buffer.append(new StringBuilder("<td style=\"text-align:left;\" colspan=\"")
				.append(colspan).append("\">").toString());
			// Editable rendering passes collectionParam through, while the read-only branch always
			// passes false.
			buffer.append(updateProperty.getHtml(target, updateParam.getName(), "",collectionParam, false));
			buffer.append("\n</td>");
			if(!updateProperty.isNextInline() || updateProperty.isLastInline())
				buffer.append("</tr>");
		}
		else
		{	
			
			// Read-only rows get class even and a colored label span, and the value cell uses the
			// property's own alignment.
			if(numberElementsInline == 1)
			{
			buffer.append("\n<tr class=\"even\">");	
			}
		
				buffer.append("\n\t<td width=\"100\">");				
				buffer.append(new StringBuilder("\n\t\t<span style=\"color: rgb(153, 51, 0);\" class=\"spanform\">")
						.append(updateProperty.getDisplayName()).append(":&nbsp; </span>").toString());
			
				buffer.append("</td>");
			
				buffer.append(new StringBuilder("\n\t<td style=\"text-align:")
					.append(updateProperty.getAlign())
					.append(";\" colspan=\"")
					.append(colspan)
					.append("\">")
					.toString());	
			
				buffer.append(new StringBuilder("\n\t\t<span class=\"valuesColumn\">")
					.append(updateProperty.getHtml(target, updateParam.getName(), "", false, false)).append("</span>").toString());	
			
			buffer.append("</td>");
			if(!updateProperty.isNextInline() || updateProperty.isLastInline()){
				buffer.append("</tr>");
			}
		}
		return buffer.toString();
	}

	/**
	 * Uses the same cell layout as appendUpdateProperty for select-type properties. It needs a
	 * class mapping unless the param type is a constants group or an enum combo, and throws when
	 * that mapping is missing.
	 */
	protected String appendSelectProperty(UpdateSelectProperty updateSelectProperty,UpdateParam updateParam, int numberElementsInline, boolean collectionParam)
	{
		StringBuilder buffer = new StringBuilder();
		String target = updateParam.hasProperty() ? new StringBuilder(String.valueOf(updateParam.getName())).append(".").append(updateParam.getProperty()).toString() : updateParam.getName();
		
		ClassMapping classMapping = null;
		if (!UpdateConstanstsGroup.class.isInstance(updateSelectProperty.getParamType())
				&& !UpdateEnumCombo.class.isInstance(updateSelectProperty.getParamType()))
		{
			classMapping = getConfiguration().getClassMapping(updateSelectProperty.getType().getName());
			
			if (classMapping == null)
				throw new JHeatException(new StringBuilder("Not found ClassMapping of '").append(updateSelectProperty.getType().getName()).append("'").toString());
		}
		
		int colspan = 1;
		
		
		if((updateSelectProperty.isLastInline() || !updateSelectProperty.isNextInline()) && numberElementsInline <updateParam.getMaximumNumberElementsInline() )
		      colspan = (updateParam.getMaximumNumberElementsInline() - numberElementsInline)*2+1;
		
		if (updateSelectProperty.isEditable()){
			
			// An editable radio group always takes its own full row spanning twice the maximum per
			// row, with no label cell, whatever numberElementsInline or its inline flags say.
			if(!UpdateRadioGroup.class.isInstance(updateSelectProperty.getParamType())){
				
				String property = BuilderUtils.getPropertyName(updateSelectProperty.getName());
				String required = "";
				if (updateSelectProperty.isRequired())
					required = "*";
				
				
				if(numberElementsInline == 1)
				{
					
					buffer.append("\n<tr>");
					buffer.append("<td width=\"100\">");
					buffer.append(new StringBuilder("<label id=\"")
					.append(property)
					.append("_label\"")
					.append(" for=\"").append(updateSelectProperty.getName()).append("\">")
					.append(updateSelectProperty.getDisplayName()).append(":&nbsp;")
					.append(required)
					.append("</label>").toString());
				}else{	
					
					buffer.append("<td width=\"100\">");
					buffer.append(new StringBuilder("\n\t\t<span class=\"spanform\">")
							.append(updateSelectProperty.getDisplayName()).append(":&nbsp;")
							.append(required)
							.append("</span>").toString());
				}		
				
				buffer.append("</td>");
				buffer.append(new StringBuilder("<td style=\"text-align:left;\" colspan=\"")
					.append(colspan).append("\">").toString());
				buffer.append(updateSelectProperty.getHtml(classMapping, 
						null, collectionParam, false, 
						target, updateParam.getName()));
				buffer.append("\n</td>");
			if(!updateSelectProperty.isNextInline() || updateSelectProperty.isLastInline())
				buffer.append("</tr>");	
			}
			else{
				buffer.append(new StringBuilder("\n<tr><td colspan=\"").append(updateParam.getMaximumNumberElementsInline()*2).append("\">").toString());
				buffer.append(updateSelectProperty.getHtml(classMapping, null, false, false, 
						target, updateParam.getName()));
				buffer.append("\n</td></tr>");
			}				
				
		}		
		else
		{
				
			if(numberElementsInline == 1){
				buffer.append("\n<tr class=\"even\">");
			}
		
				buffer.append("\n\t<td width=\"100\">");				
				buffer.append(new StringBuilder("\n\t\t<span style=\"color: rgb(153, 51, 0);\" class=\"spanform\">")
						.append(updateSelectProperty.getDisplayName()).append(": </span>").toString());
			
				buffer.append("</td>");
			
				buffer.append(new StringBuilder("\n\t<td style=\"text-align:")
					.append(updateSelectProperty.getAlign())
					.append(";\" colspan=\"")
					.append(colspan)
					.append("\">")
					.toString());		
			
				buffer.append(new StringBuilder("\n\t\t<span class=\"valuesColumn\">").append(updateSelectProperty.getHtml(classMapping, null, 
					false, false, target, updateParam.getName())).append("</span>").toString());
			
				buffer.append("</td>");
			if(!updateSelectProperty.isNextInline() || updateSelectProperty.isLastInline())
				buffer.append("</tr>");
		}
		return buffer.toString();
	}
	
	@Deprecated
	protected void appendCollectioDisplay(StringBuilder buffer,SessionParam sessionParam, CollectionDisplay collectionDisplay,Parameterizable parameterizable)
	{
		// Renders a display:table over sessionScope.<session param>.<collection> in a two-column
		// row. Each column is drawn by its ServiceDisplayable, and an empty list still shows the
		// table.
		buffer.append(new StringBuilder("\n<tr><td colspan=\"2\"><display:table id=\"item\" name=\"${sessionScope.")
			.append(sessionParam.getName()).append(".")
			.append(collectionDisplay.getName()).append("}\" ").toString());
		buffer.append("export=\"false\" ");
		buffer.append("class=\"yellowTable\">");
		for (ServiceDisplayable serviceDisplayable : collectionDisplay.getServiceDisplayables())
		{
			serviceDisplayable.appendHTML(buffer, sessionParam.getName(), 2,parameterizable, true);
		}
		buffer.append("\n<display:setProperty name=\"basic.empty.showtable\" value=\"true\" />");
		buffer.append("\n</display:table></td></tr>");
	}
	
	/**
	 * Returns the content as written, without escaping.
	 */
	protected String appendInnerHTML(InnerHTML innerHTML)
	{
		return innerHTML.getContent();
	}
	
	/**
	 * Writes a self-closing custom tag for a declared tag and throws for an undeclared name. For
	 * example, prefix jh, tag grid, an argument rows=10 and a request argument user give <jh:grid
	 * rows="10" user="${user}" />.
	 */
	public String appendIncludeTag(IncludeTag incTag){
		StringBuilder buffer = new StringBuilder();
		String simbol = getConfiguration().getTagPrefix();
		buffer.append("\n");
		buffer.append("<");
		buffer.append(simbol);
		if(getConfiguration().getJheatTags().containsKey(incTag.getName())){
			JHeatTag tag = (JHeatTag) getConfiguration().getJheatTags().get(incTag.getName());
			buffer.append(":"+tag.getName());
		}else{
			throw new JHeatException("Tag not declared "+incTag.getName());
		}
		for(Argument arg : incTag.getArgs()){
			buffer.append(" ");
			String argvalue = arg.getValue();
			String tagParam = arg.getName();
			// Request arguments are wrapped in an EL expression, and other values are written as
			// literal text without escaping.
			if(arg.isFromRequest()){
				tagParam += "=\"${"+argvalue+"}\"";
			}else
				tagParam += "=\""+argvalue+"\"";
			buffer.append(tagParam);
		}
		buffer.append(" ");
		buffer.append("/>");
		buffer.append(" \n");
		return buffer.toString();
	}
}
