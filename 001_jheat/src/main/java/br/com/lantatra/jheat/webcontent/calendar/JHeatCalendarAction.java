/*
 * Prepares the request attributes a calendar view needs and forwards to it. The calendar handler
 * copies date and display settings from the request and the configured Calendar, rebuilds a query
 * string of the locating parameters, and then groups the objects of a collection by day. The
 * helpers find the configuration element again from the request parameters on each call: a flow
 * step (or one of its update params) or a report, then a param collection or, failing that, a
 * collection display of a session param or of a report's internal return. The owning object is
 * read from the session, and its items reach the view as the 'items' attribute.
 */
package br.com.lantatra.jheat.webcontent.calendar;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.Calendar;
import br.com.lantatra.jheat.xml.paramtype.CalendarElement;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.report.ReportReturn;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class JHeatCalendarAction extends DispatchAction {
	/**
	 * Forward name looked up in the mapping once every attribute is set.
	 */
	private String FOWARD_CALENDAR = "showCalendar";

	/**
	 * Every helper reads the same request parameters again, so they need no shared state. When the
	 * param collection is of update type, the session object named by its update param owns the
	 * collection. For any other param collection, null is passed as the owner. Without a param
	 * collection, the session attribute named by 'return', or by 'sessionParam' when 'return' is
	 * empty, owns the field that the collection display names.
	 */
	@RoleAction("read")
	public ActionForward calendar(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {

		putParametersOfPropertiesCalendar(request, getCalendar(request));
		putParametersForCalendar(request);

		ParamCollection collectionParam = getParamCollection(request);
		if (collectionParam != null) {
			if (UpdateCollection.class.isInstance(collectionParam)) {
				UpdateParam updateParam = ((UpdateCollection) collectionParam).getUpdate();
				Object object = request.getSession().getAttribute(updateParam.getName());
				if (updateParam.hasProperty()) {
					// The update param may point to a property of the session object, and the
					// collection is then read from that property instead.
					object = ReflectionHelper.getField(object, updateParam.getProperty());
				}
				putItemsCalendar(request, object, collectionParam.getName());
			} else {
				putItemsCalendar(request, null, collectionParam.getName());
			}
		} else {
			//busca os itens dentro de collectionDisplay de um sessionParam ou do return de um Report
			CollectionDisplay display = getCollectionDisplay(request);
			String sessionParamNamne = request.getParameter("sessionParam");
			String returnName = request.getParameter("return");
			// 'return' wins when both are sent: return=result with sessionParam=filter reads the
			// session attribute 'result'.
			String objectName = !StringUtils.isEmpty(returnName) ? returnName : sessionParamNamne;
			Object object = request.getSession().getAttribute(objectName);
			putItemsCalendar(request, object, display.getFieldName());
		}

		return mapping.findForward(FOWARD_CALENDAR);
	}

	/*
	 * Pega o calendário
	 */
	private Calendar getCalendar(HttpServletRequest request) throws Exception {

		//Pega o Calendario na collection
		ParamCollection collectionParam = getParamCollection(request);
		// A param collection carries its Calendar as its param type, and the cast relies on that.
		if (collectionParam != null) {
			return (Calendar) collectionParam.getParamType();
		}
		//Pega o Calendario no collectionDisplay
		CollectionDisplay collectionDisplay = getCollectionDisplay(request);
		if (collectionDisplay != null) {
			// A collection display can hold several calendars, so the 'nameCalendar' parameter
			// picks one.
			String calendarName = request.getParameter("nameCalendar");
			return collectionDisplay.getCalendar(calendarName);
		}
		return null;
	}

	/**
	 * Finds the display named by 'collection' inside a session param. That session param is the
	 * one named by 'sessionParam' on the resolved step or report. When that parameter is empty, it
	 * is the internal session param of the report's return, which requires the resolved element to
	 * be a Report.
	 */
	private CollectionDisplay getCollectionDisplay(HttpServletRequest request) throws Exception {
		String collection = request.getParameter("collection");
		String sessionParamNamne = request.getParameter("sessionParam");

		Parameterizable parameterizable = getParameterizable(request);
		SessionParam sessionParam = null;
		if (!StringUtils.isEmpty(sessionParamNamne)) {
			sessionParam = parameterizable.getSessionParam(sessionParamNamne);
		} else {
			Report report = (Report) parameterizable;
			sessionParam = ((ReportReturn) report.getReturn()).getInternal();
		}

		return sessionParam.getCollectionDisplay(collection);

	}

	/**
	 * A non-empty 'flowName' selects the step named by 'step', narrowed to its update param when
	 * 'updateParam' is given. Otherwise a non-empty 'reportName' selects that report. With
	 * neither, the result is null. A flow name wins over a report name when both are sent.
	 */
	private Parameterizable getParameterizable(HttpServletRequest request) throws Exception {

		String flowName = request.getParameter("flowName");
		String stepName = request.getParameter("step");

		String reportName = request.getParameter("reportName");

		String updateParamName = request.getParameter("updateParam");

		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);

		if (!StringUtils.isEmpty(flowName)) {
			Flow flow = configuration.getFlow(flowName);
			StepMethod stepMethod = flow.getStep(stepName);
			if (!StringUtils.isEmpty(updateParamName)) {
				return (UpdateParam) stepMethod.getParam(updateParamName);
			}
			return stepMethod;
		} else if (!StringUtils.isEmpty(reportName)) {
			return configuration.getReport(reportName);
		}

		return null;
	}

	/**
	 * Looks the 'collection' parameter up among the params of the resolved element. Both calendar
	 * and getCalendar treat a null result as the signal to use the collection display instead.
	 */
	private ParamCollection getParamCollection(HttpServletRequest request) throws Exception {

		Parameterizable parameterizable = getParameterizable(request);
		String collection = request.getParameter("collection");
		ParamCollection collectionParam = (ParamCollection) parameterizable.getParam(collection);
		return collectionParam;

	}

	/**
	 * Copies the selected day, month and year, the year range and the calendar name into request
	 * attributes. When no 'mode' is sent, the mode falls back to the Calendar's own mode name.
	 * minDate and maxDate are set only when non-empty, so otherwise the view finds no such
	 * attribute. The CalendarElement supplies the input type, name, display property and limit.
	 */
	private void putParametersOfPropertiesCalendar(HttpServletRequest request, Calendar calendar) {

		String yearSelected = request.getParameter("yearSelected");
		String monthSelected = request.getParameter("monthSelected");
		String daySelected = request.getParameter("daySelected");
		String mode = request.getParameter("mode");

		String minDate = request.getParameter("minDate");
		String maxDate = request.getParameter("maxDate");
		String nameCalendar = request.getParameter("nameCalendar");

		request.setAttribute("yearSelected", yearSelected);
		request.setAttribute("monthSelected", monthSelected);
		request.setAttribute("daySelected", daySelected);
		request.setAttribute("firstYear", calendar.getFistYear());
		request.setAttribute("lastYear", calendar.getLastYear());
		request.setAttribute("nameCalendar", nameCalendar);

		if (StringUtils.isEmpty(mode)) {
			request.setAttribute("mode", calendar.getMode().getName());
		} else {
			request.setAttribute("mode", mode);
		}

		if (!StringUtils.isEmpty(minDate)) {
			request.setAttribute("minDate", minDate);
		}

		if (!StringUtils.isEmpty(maxDate)) {
			request.setAttribute("maxDate", maxDate);
		}

		String groupValue = request.getParameter("groupValue");
		String value = request.getParameter("value");

		request.setAttribute("groupValue", groupValue);
		request.setAttribute("value", value);

		CalendarElement element = calendar.getCalendarElement();
		request.setAttribute("elementType", element.getInputType());
		request.setAttribute("nameWeek", element.getName());
		request.setAttribute("display", element.getDisplayProperty());
		request.setAttribute("limit", element.getLimit());

	}

	/**
	 * Builds a map keyed by day in first-seen order. Items with a null date are skipped. Each
	 * item's value is read through the CalendarElement name and gathered into a set per day. When
	 * the Calendar has a group property, the per-day entry is instead a TreeMap from group value
	 * to set. A null collection leaves the map empty.
	 */
	private void putItemsCalendar(HttpServletRequest request, Object object, String collectionName) throws Exception {
		Calendar calendar = getCalendar(request);
		String groupPropertyName = calendar.getGroupProperty();
		Collection collectionObjects = (Collection) ReflectionHelper.getField(object, collectionName);

		Map<String, Object> map = new LinkedHashMap<String, Object>();

		FastDateFormat dateFormat = FastDateFormat.getInstance("ddMMyyyy");

		if (collectionObjects != null) {

			for (Object item : collectionObjects) {

				Object date = ReflectionHelper.getField(item, calendar.getPropertyDate());
				if (date == null) {
					continue;
				}
				// The key is day, month and four-digit year with no separators, so items on the
				// same day share a key whatever their time.
				String key = dateFormat.format(date);
				Object groupProperty = null;

				if (!StringUtils.isEmpty(groupPropertyName)) {
					groupProperty = ReflectionHelper.getField(item, groupPropertyName);
				}

				Object calendarElement = ReflectionHelper.getField(item, calendar.getCalendarElement().getName());

				// A collection value is merged in whole, while any other value is added as one
				// element.
				if (Collection.class.isInstance(calendarElement)) {
					// The HashSet is a copy, so later merges for the same day never change the
					// item's own collection.
					Collection values = new HashSet();
					values.addAll((Collection) calendarElement);
					if (map.containsKey(key)) {
						// A day first stored without a group keeps its flat collection, and later
						// grouped items on that day are added to it flat. The instanceof check
						// guards the cast to Map.
						if (groupProperty != null && map.get(key) instanceof Map) {
							Map<Object, Collection> subItems = (Map) map.get(key);
							if (subItems.containsKey(groupProperty)) {
								subItems.get(groupProperty).addAll(values);
								continue;
							} else {
								subItems.put(groupProperty, values);
								continue;
							}
						} else {
							((Collection) map.get(key)).addAll(values);
							continue;
						}
					} else {
						if (groupProperty != null) {
							// The TreeMap orders groups by natural order, so group values must be
							// mutually comparable.
							Map<Object, Collection> subItems = new TreeMap<Object, Collection>();
							subItems.put(groupProperty, values);
							map.put(key, subItems);
							continue;

						} else {
							map.put(key, values);
						}
						continue;
					}

				} else {
					if (map.containsKey(key)) {
						if (groupProperty != null && map.get(key) instanceof Map) {
							Map<Object, Collection> subItems = (Map) map.get(key);
							if (subItems.containsKey(groupProperty)) {
								subItems.get(groupProperty).add(calendarElement);
								continue;
							} else {
								// Single values go into a TreeSet, which sorts them and drops
								// those that compare equal, so the values must be comparable.
								Set items = new TreeSet();
								items.add(calendarElement);
								subItems.put(groupProperty, items);
								continue;
							}
						} else {
							((Collection) map.get(key)).add(calendarElement);
							continue;
						}
					} else {
						if (groupProperty != null) {
							Map<Object, Collection> subItems = new TreeMap<Object, Collection>();
							Set items = new TreeSet();
							items.add(calendarElement);
							subItems.put(groupProperty, items);
							map.put(key, subItems);
							continue;
						} else {
							Set items = new TreeSet();
							items.add(calendarElement);
							map.put(key, items);
							continue;
						}
					}
				}
			}
		}

		// The attribute is set even when the map is empty, so the view always finds it.
		request.setAttribute("items", map);
	}

	/**
	 * Rebuilds the locating parameters as a query string, so links from the view can carry the
	 * same target. Each non-empty parameter is appended as '&name=value' in a fixed order, using
	 * the value as received. For example, flowName=f with step=s gives '&flowName=f&step=s'. With
	 * no such parameters, the attribute is an empty string.
	 */
	private void putParametersForCalendar(HttpServletRequest request) {
		String flowName = request.getParameter("flowName");
		String stepName = request.getParameter("step");

		String collection = request.getParameter("collection");
		String updateParamName = request.getParameter("updateParam");

		String sessionParamNamne = request.getParameter("sessionParam");

		String returnName = request.getParameter("return");
		String reportName = request.getParameter("reportName");

		String divName = request.getParameter("divName");
		String minDate = request.getParameter("minDate");
		String maxDate = request.getParameter("maxDate");

		String parametersForCalendar = "";

		if (!StringUtils.isEmpty(flowName)) {
			parametersForCalendar = parametersForCalendar + "&flowName=" + flowName;
		}
		if (!StringUtils.isEmpty(stepName)) {
			parametersForCalendar = parametersForCalendar + "&step=" + stepName;
		}
		if (!StringUtils.isEmpty(collection)) {
			parametersForCalendar = parametersForCalendar + "&collection=" + collection;
		}
		if (!StringUtils.isEmpty(updateParamName)) {
			parametersForCalendar = parametersForCalendar + "&updateParam=" + updateParamName;
		}
		if (!StringUtils.isEmpty(sessionParamNamne)) {
			parametersForCalendar = parametersForCalendar + "&sessionParam=" + sessionParamNamne;
		}
		if (!StringUtils.isEmpty(returnName)) {
			parametersForCalendar = parametersForCalendar + "&return=" + returnName;
		}
		if (!StringUtils.isEmpty(reportName)) {
			parametersForCalendar = parametersForCalendar + "&reportName=" + reportName;
		}
		if (!StringUtils.isEmpty(minDate)) {
			parametersForCalendar = parametersForCalendar + "&minDate=" + minDate;
		}
		if (!StringUtils.isEmpty(maxDate)) {
			parametersForCalendar = parametersForCalendar + "&maxDate=" + maxDate;
		}
		request.setAttribute("parametersForCalendar", parametersForCalendar);
		request.setAttribute("divName", divName);
	}
}
