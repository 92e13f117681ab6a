/*
 * Builds a calendar parameter from a dom4j element and writes HTML fragments that fetch the
 * calendar body by AJAX. The constructor reads the attributes, rejects a missing or non-numeric
 * first-year or last-year and a missing mode, and builds a CalendarElement from the child element.
 * getHtml and appendHTML each write an empty div whose id is "view" plus a div name, then a script
 * calling JHeat.GetBody with a URL to /JHeatCalendarAction.do. The query parameters depend on the
 * runtime type of the param or parameterizable passed in.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.display.ServiceDisplayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Calendar implements ParamType<ParamCollection>, ServiceDisplayable {

	
	/**
	 * Constants are matched by their constant name, not by getName: the constructor upper-cases
	 * the mode attribute, so "week" and "Week" both give WEEK.
	 */
	public enum MODE_CALENDAR {
		WEEK("week"), MONTH("month");
		
		private MODE_CALENDAR(String name) {
			this.name = name;
		}
		
		private String name;

		public String getName() {
			return name;
		}
	}
	
	public static final String CALENDAR = "calendar";
	private String name;
	private String propertyDate;
	private int lastYear;
	private int fistYear;
	private MODE_CALENDAR mode;
	private CalendarElement calendarElement;
	private String groupProperty;
	private String collectionName;
	private String minDate;
	private String maxDate;
	/**
	 * Set once in the constructor and returned by getOrder.
	 */
	private final int order;
	
	
	public Calendar(Element element, String collectionName, int order){
		
		this.name = element.attributeValue("name");
		this.propertyDate = element.attributeValue("property-date");
		this.groupProperty = element.attributeValue("group-property");
		this.minDate = element.attributeValue("min-date");
		this.maxDate = element.attributeValue("max-date");
		this.collectionName = collectionName;
		this.order = order;
		
		String attValueStr = element.attributeValue("first-year");
		// StringUtils.isEmpty covers both an absent attribute (null) and "". isNumeric accepts
		// digits only, so "-1" or "2010.5" raises a JHeatException. A digit string too long for an
		// int passes isNumeric but makes parseInt throw NumberFormatException.
		if(!StringUtils.isEmpty(attValueStr)){
			if(StringUtils.isNumeric(attValueStr)){
				this.fistYear = Integer.parseInt(attValueStr);
			}
			else{
				throw new JHeatException("Invalid value defined in first-year of element calendar");
			}
		}
		else{
			throw new JHeatException("Attribute first-year is required in element calendar");
		}
		
		
		attValueStr = element.attributeValue("last-year");
		if(!StringUtils.isEmpty(attValueStr)){
			if(StringUtils.isNumeric(attValueStr)){
				this.lastYear = Integer.parseInt(attValueStr);
			}
			else{
				throw new JHeatException("Invalid value defined in last-year of element calendar");
			}
		}
		else{
			throw new JHeatException("Attribute last-year is required in element calendar");
		}
		
		attValueStr = element.attributeValue("mode");
		if(!StringUtils.isEmpty(attValueStr)){
			// An unknown value such as "day" makes valueOf throw IllegalArgumentException rather
			// than a JHeatException.
			this.mode = Calendar.MODE_CALENDAR.valueOf(attValueStr.toUpperCase());
		}
		else{
			throw new JHeatException("Attribute mode is required in element calendar");
		}
		
		// The child named by CALENDAR_ELEMENT is required: dom4j returns null when it is absent,
		// and the CalendarElement constructor dereferences its argument.
		this.calendarElement = new CalendarElement(element.element(CalendarElement.CALENDAR_ELEMENT));
	}
	
	
	@Override
	public AccessRestriction getAccessRestriction(AccessType accessType) {
		return null;
	}
	
	
	@Override
	public String getName() {
		return name;
	}

	public String getPropertyDate() {
		return propertyDate;
	}

	public int getLastYear() {
		return lastYear;
	}

	public int getFistYear() {
		return fistYear;
	}

	public MODE_CALENDAR getMode() {
		return mode;
	}

	@Override
	public Object get(ParamCollection type, HttpServletRequest request)
			throws Exception {
		return null;
	}
	
	public String getGroupProperty() {
		return groupProperty;
	}

	/**
	 * True only when group-property is non-null and non-empty.
	 */
	public boolean hasGroupProperty(){
		return !StringUtils.isEmpty(this.groupProperty);
	}
	
	public String getMaxDate() {
		return maxDate;
	}

	public String getMinDate() {
		return minDate;
	}

	@Override
	public String getHtml(ParamCollection param, ClassMapping classMapping, boolean property){
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n<fieldset>");
		builder.append("\n<legend>" + param.getDisplayName() + "</legend>");
		// The first argument of GetBody below is the bare name, while the div id carries the
		// "view" prefix. For name "agenda" the div id is "viewagenda".
		builder.append("<div id=\"view"+ this.getName() +"\">");//DIV PARA RECEBER O CONTEUDO AJAX
		builder.append("</div>");
		builder.append("\n</fieldset>");
		
		//chama o ajax para pegar o conteudo a ser exibido no html
		builder.append("<script>");
		
		builder.append("JHeat.GetBody('" + this.getName() + "','/JHeatCalendarAction.do?action=" + Calendar.CALENDAR);
		
		
		// For a CollectionParam, its parameterizable is cast to StepMethod to reach the flow name.
		// A param matching neither branch gets only the action plus any min and max dates.
		if(CollectionParam.class.isInstance(param)){
			builder.append("&nameCalendar=").append(this.getName());
			builder.append("&flowName=").append(((StepMethod) param.getParameterizable()).getFlow().getName());
			builder.append("&step=").append(param.getParameterizable().getName());
			builder.append("&collection=").append(param.getName());
			builder.append("&divName=").append(this.getName());
		}
		else if(UpdateCollection.class.isInstance(param)){
			UpdateCollection collectionParam = (UpdateCollection)param;
			
			builder.append("&nameCalendar=").append(this.getName());
			builder.append("&flowName=").append(collectionParam.getStep().getFlow().getName());
			builder.append("&step=").append(collectionParam.getUpdate().getStep().getName());
			builder.append("&collection=").append(collectionParam.getName());
			// Every occurrence of "itemComponent" is removed from the update name, so
			// "itemComponentOrders" is sent as "Orders".
			builder.append("&updateParam=").append(collectionParam.getUpdate().getName().replaceAll("itemComponent", ""));
			builder.append("&divName=").append(this.getName());
		}
		
		// Min and max dates are appended literally here; unlike appendHTML, a ${...} value is not
		// turned into an element lookup.
		if(!StringUtils.isEmpty(this.getMinDate())){
			builder.append("&minDate=").append(this.getMinDate());
		}
		
		if(!StringUtils.isEmpty(this.getMaxDate())){
			builder.append("&maxDate=").append(this.getMaxDate());
		}
		
		
		// The ${countList.count} text is written as-is into the URL.
		if(property){
			builder.append("&count=${countList.count}");
		}
		
		// Closes the single-quoted URL that was opened in the GetBody call.
		builder.append("');");
		builder.append("</script>");
		
		return builder.toString();
	}


	@Override
	public void put(ParamCollection paramType, HttpServletRequest request,
			Object object, boolean happenedError) throws Exception {
	}
	
	public CalendarElement getCalendarElement() {
		return calendarElement;
	}

	public String getCollectionName() {
		return collectionName;
	}


	@Override
	public void appendHTML(StringBuilder builder, String sessionParamName,
			int colspan, Parameterizable parameterizable, boolean isParam) {
		
		builder.append("<tr><td colspan=\"").append(colspan).append("\">");
		
		// The div name embeds literal expression text. For name "agenda" and collection "items" it
		// is "agenda${mapItemitems.key}", and the div id is "viewagenda${mapItemitems.key}".
		String divName = this.getName() + "${mapItem" + this.getCollectionName() + ".key}";
		
		builder.append("<div id=\"view"+ divName +"\">");//DIV PARA RECEBER O CONTEUDO AJAX
		builder.append("</div></td></tr>");
		
		//chama o ajax para pegar o conteudo a ser exibido no html
		builder.append("<script>");
		
		builder.append("JHeat.GetBody('" + divName + "','/JHeatCalendarAction.do?action=" + Calendar.CALENDAR);
		
		
		if(StepMethod.class.isInstance(parameterizable)){
			builder.append("&nameCalendar=").append(this.getName());
			builder.append("&flowName=").append(((StepMethod) parameterizable).getFlow().getName());
			builder.append("&step=").append(parameterizable.getName());
			builder.append("&sessionParam=").append(sessionParamName);
			builder.append("&collection=").append(this.getCollectionName());
			builder.append("&divName=").append(divName);
		}
		else if(Report.class.isInstance(parameterizable)){
			
			builder.append("&nameCalendar=").append(this.getName());
			builder.append("&reportName=").append(parameterizable.getName());
			// isParam selects whether the session name is sent as sessionParam or as return.
			if(isParam) builder.append("&sessionParam=").append(sessionParamName);
			else builder.append("&return=").append(sessionParamName);
			builder.append("&collection=").append(this.getCollectionName());
			builder.append("&divName=").append(divName);
		}
		
		
		//contornar a parte de min data e max data se forem declaradas com ${}
		boolean getInputById = true;
		
		// The URL is open inside a single quote at this point. A ${id} date closes that quote and
		// concatenates the value of the input with that id. If a max date follows, " + '" reopens
		// the quote. A literal date is appended inside the quote instead.
		if(!StringUtils.isEmpty(this.getMinDate())){
			if(this.getMinDate().startsWith("${") && this.getMinDate().endsWith("}")){
				getInputById = false;
				
				builder.append("&minDate=' + ");
				
				// All "${" and "}" occurrences are removed, so "${startInput}" gives the id
				// "startInput".
				String elementInputId = this.getMinDate().replace("${", "").replace("}", "");
				builder.append("document.getElementById('").append(elementInputId).append("').value");
				
				//se tiver MAX data fecha
				if(!StringUtils.isEmpty(this.getMaxDate()))
					builder.append(" + '");
				
			}
			else{
				getInputById = true;
				
				builder.append("&minDate=");
				builder.append(this.getMinDate());
			}
			
		}
		
		if(!StringUtils.isEmpty(this.getMaxDate())){
			// If the min date was a ${...} value, the quote reopened after it is closed again
			// here. Otherwise the original URL quote is closed.
			if(this.getMaxDate().startsWith("${") && this.getMaxDate().endsWith("}")){
				getInputById = false;
				
				builder.append("&maxDate=' + ");
				
				String elementInputId = this.getMaxDate().replace("${", "").replace("}", "");
				builder.append("document.getElementById('").append(elementInputId).append("').value");
			}
			else{
				getInputById = true;
				
				builder.append("&maxDate=");
				builder.append(this.getMaxDate());
			}
		}
		
		// The flag reflects only the last date branch taken. When it is false, the expression ends
		// with ".value" and must not get a closing quote. For example, min "${startInput}" and max
		// "2020-12-31" give "...&minDate=' + document.getElementById('startInput').value +
		// '&maxDate=2020-12-31');".
		if(getInputById)
			builder.append("'");
		
		builder.append(");");
		builder.append("</script>");
	}

	
	@Override
	public int getOrder() {
		return this.order;
	}

	/**
	 * Returns the name of the given param, not the name of this calendar.
	 */
	@Override
	public String getIdParam(ParamCollection param) {
		return param.getName();
	}

}
