/*
 * Renders the objects held in a session map for a collection parameter of a flow step as an HTML
 * table, with a delete link on each row. doStartTag resolves the flow and step from the tag
 * attributes and checks the parameter's kinds. It then reads the map from the session and passes
 * it to write. write builds the header and the rows from the insert's display properties, and each
 * row's link sends that entry's key back as the id.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.controller.JHeatServiceAction;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.taglib.TagUtils;

public class MapControlTableTag extends JHeatTag {
	private static final long serialVersionUID = 1L;

	private String flowName;

	private String stepName;

	/**
	 * Names the step parameter to render, and also serves as the prefix of the session key that
	 * holds the entry map.
	 */
	private String collection;

	/**
	 * @return the collection
	 */
	public String getCollection() {
		return collection;
	}

	/**
	 * @param collection
	 *            the collection to set
	 */
	public void setCollection(String collection) {
		this.collection = collection;
	}

	/**
	 * @return o flowName.
	 */
	public String getFlowName() {
		return flowName;
	}

	/**
	 * Atualiza o flowName para um novo valor.
	 * 
	 * @param flowName
	 *            O novo valor de flowName.
	 */
	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	/**
	 * A missing flow, a parameter that is not a CollectionParam, or a param type that is not an
	 * Insert ends with a JspException. The body is skipped in every case.
	 */
	public int doStartTag() throws JspException {
		Flow flow = getFlow(getFlowName());
		StepMethod step = flow.getStep(getStepName());

		AbstractType param = step.getParam(getCollection());

		if (!CollectionParam.class.isInstance(param)) {
			throw new JspException("Collection attribute isn't instance of " + CollectionParam.class.getName());
		}

		CollectionParam collParam = (CollectionParam) param;

		if (!Insert.class.isInstance(collParam.getParamType())) {
			throw new JspException("Collection's paramType isn't instance of " + Insert.class.getName());
		}

		// The key is the collection name followed by the MAP_CONTROL suffix, so each collection is
		// read from its own map.
		Map mapControl = (Map) getSession().getAttribute(getCollection() + JHeatServiceAction.MAP_CONTROL);

		// A null or empty map writes nothing, not even an empty table.
		if (mapControl != null && !mapControl.values().isEmpty()) {
			write(flow, step, collParam, mapControl);
		}

		return SKIP_BODY;
	}

	private void write(Flow flow, StepMethod step, CollectionParam param, Map mapControl) throws JspException {
		Insert paramType = (Insert) param.getParamType();

		StringBuffer fBuffer = new StringBuffer("<span class=\"spacer\"></span>");
		fBuffer.append("<table class=\"yellowTable\">");

		// Rows follow the map's iteration order. Values fill the cells, and keys are used only in
		// the delete link.
		Iterator entries = mapControl.entrySet().iterator();

		writeHead(fBuffer, paramType);

		fBuffer.append("<tbody>");

		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();

			fBuffer.append("<tr class=\"even\" style=\"text-align:center;\">");

			// Cells follow the same display-property order as writeHead, so each value lands under
			// its header.
			for (DisplayProperty display : paramType.getDisplayProperties()) {
				fBuffer.append("<td style=\"text-align:").append(display.getAlign()).append(";\">");

				fBuffer.append("<span style=\"text-align:").append(display.getAlign()).append(";\"");
				fBuffer.append(" class=\"valuesColumn\">");

				// The property is read by name from the entry's value object, not from its key.
				Object object = ReflectionHelper
						.getField(entry.getValue(), display.getName());

				if (object != null) {
					if (PropertyType.BOOLEAN.equals(display.getPropertyType())) {
						// Parses the value's text, so only text equal to true, ignoring case,
						// shows Sim; anything else shows Não.
						if (new Boolean(object.toString())) {
							fBuffer.append("Sim");
						} else {
							fBuffer.append("Não");
						}
					} else if (PropertyType.PASSWORD.equals(display.getPropertyType())) {
						fBuffer.append("-");
					} else if (PropertyType.MONEY.equals(display.getPropertyType())
							|| PropertyType.PERCENTAGE.equals(display.getPropertyType())) {
						// Money and percentage always show exactly two decimals in the default
						// locale; for example, 5 as a percentage shows 5.00 % in an English
						// locale.
						NumberFormat numFormat = NumberFormat.getInstance();
						numFormat.setMinimumFractionDigits(2);
						numFormat.setMaximumFractionDigits(2);

						if (PropertyType.MONEY.equals(display.getPropertyType())) {
							fBuffer.append("R$ ").append(numFormat.format(object));
						} else if (PropertyType.PERCENTAGE.equals(display.getPropertyType())) {
							fBuffer.append(numFormat.format(object)).append(" %");
						}
					} else if (PropertyType.DECIMAL.equals(display.getPropertyType())
							|| PropertyType.DOUBLE.equals(display.getPropertyType())
							|| PropertyType.BIGDECIMAL.equals(display.getPropertyType())) {
						// The pattern allows five fraction digits, but the cap cuts this to two
						// and drops trailing zeros: 3.14159 gives 3.14, 2.0 gives 2, and 0.5 gives
						// 0.5.
						NumberFormat numberFormat = new DecimalFormat("0.#####");
						numberFormat.setMaximumFractionDigits(2);
						numberFormat.setMinimumIntegerDigits(1);
						fBuffer.append(numberFormat.format(object));
					} else if (PropertyType.DATE.equals(display.getPropertyType())
							|| PropertyType.CALENDARDATE.equals(display.getPropertyType())
							|| PropertyType.TIMESTAMP.equals(display.getPropertyType())
							|| PropertyType.CALENDAR.equals(display.getPropertyType())
							|| PropertyType.SIMPLETIMESTAMP.equals(display.getPropertyType())
							|| PropertyType.SIMPLECALENDAR.equals(display.getPropertyType())
							|| PropertyType.MONTHYEAR.equals(display.getPropertyType())
							|| PropertyType.TIME.equals(display.getPropertyType())
							|| PropertyType.HOURMINUTE.equals(display.getPropertyType())) {
						// Each date or time type supplies its own pattern through getFormat.
						FastDateFormat dateFormat = FastDateFormat.getInstance(display.getPropertyType()
								.getFormat());
						fBuffer.append(dateFormat.format(object));

					} else {
						// Any other type is written as its text, with HTML special characters
						// escaped by the Struts filter.
						fBuffer.append(TagUtils.getInstance().filter(object.toString()));
					}
				} else {
					// A null value still emits the span and td, so the columns stay aligned with
					// the header.
					fBuffer.append("");
				}

				fBuffer.append("</span>");
				fBuffer.append("</td>");
			}

			fBuffer.append("<td style=\"text-align:center;\">");
			fBuffer.append("<span class=\"valuesColumn\" style=\"text-align:center;\">");

			generateExcludeLink(fBuffer, step, param, entry);

			fBuffer.append("</span>");
			fBuffer.append("</td>");

			fBuffer.append("</tr>");
		}

		fBuffer.append("</tbody></table>");

		write(fBuffer.toString());
	}

	/**
	 * Writes one th per display property plus a final options column, whose title comes from the
	 * message resources.
	 */
	private void writeHead(StringBuffer fBuffer, Insert insert) throws JspException {
		// Escreve o cabecalho da tabela.
		fBuffer.append("<thead>");
		fBuffer.append("<tr>");

		// Itera sobre as properties
		for (DisplayProperty display : insert.getDisplayProperties()) {
			fBuffer.append("<th style=\"text-align:center;\">");
			fBuffer.append("<span style=\"text-align:center;\" class=\"valuesColumn\">");
			fBuffer.append(display.getDisplayName());
			fBuffer.append("</span>");
			fBuffer.append("</th>");
		}

		fBuffer.append("<th style=\"text-align:center;\">");
		fBuffer.append("<span style=\"text-align:center;\" class=\"valuesColumn\">");
		fBuffer.append(message("displaytag.options"));
		fBuffer.append("</span>");

		fBuffer.append("</th>");

		fBuffer.append("</tr>");
		fBuffer.append("</thead>");
	}

	/**
	 * The onClick passes the tag's collection attribute to JHeat.deleteObject, along with a URL
	 * that carries the flow name, step name, parameter name and entry key. For example, key 3 ends
	 * the URL with &id=3.
	 */
	private void generateExcludeLink(StringBuffer fBuffer, StepMethod step, CollectionParam param,
			Map.Entry entry)
			throws JspException {
		fBuffer.append("<a style=\"cursor:pointer;\" ");
		fBuffer.append("onClick=\"JHeat.deleteObject('")
				.append(getCollection()).append("', '', '/JHeatFlowAction.do?action=deleteObject")
				.append("&flowName=").append(step.getFlow().getName()).append(
						"&step=").append(step.getName()).append(
						"&collection=").append(param.getName())
				.append("&id=").append(entry.getKey()).append("');\">");
		fBuffer.append(message("pageOptions.delete")).append("</a>");
	}

	/**
	 * Libera a tag.
	 */
	@Override
	public void release() {
		// Clears the three attributes before the superclass releases its own state, so a reused
		// instance does not carry old values.
		flowName = null;
		stepName = null;
		collection = null;
		super.release();
	}
}
