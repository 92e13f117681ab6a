/*
 * Drives the product calendar report over HTTP. Each calendar test logs in and posts the report
 * first, then asks for calendars by name through JHeatCalendarAction, either directly or through
 * the DWR getBody call the report page uses. It then checks the returned HTML for range labels,
 * month names and items. The last test builds a Calendar straight from a config element to check
 * that a bad attribute value is refused.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.Test;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.paramtype.Calendar;

public class CalendarTest extends ExampleServer {

	/**
	 * This is the shared prefix of every calendar request: the report, the property the calendar
	 * returns and the collection it reads. Each test appends the calendar name and the target div.
	 */
	static final String CALENDAR = "JHeatCalendarAction.do?action=calendar&reportName=productCalendar&return=created&collection=products";

	/** The report page loads its calendars over DWR; week (read-only, by status), month (checks) and a picked day (combo). */
	@Test
	public void weekMonthAndPickedDay() throws Exception {
		login("clerk", "clerk");
		String page = post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productCalendar", "minimum", "0");
		assertTrue(page, page.contains("<div id=\"viewcreatedWeek\"></div>") && page.contains("JHeat.GetBody('createdWeek','/JHeatCalendarAction.do?action=calendar&nameCalendar=createdWeek&reportName=productCalendar&return=created"));
		String week = DetailsTest.dwr(this, "getBody", "createdWeek", "/" + CALENDAR + "&nameCalendar=createdWeek&divName=createdWeek");
		assertTrue(week, week.contains("17 mar. - 23 mar. 2024") && week.contains("OUT_OF_STOCK<ul><li>Vinyl record</li></ul>"));
		String month = get(CALENDAR + "&nameCalendar=createdMonth&divName=createdMonth");
		assertTrue(month, month.contains("março") && month.contains("value=\"Guitar\"") && month.contains("value=\"Vinyl record\""));
		// The previous-month link of the picked-day calendar carries the full request for the
		// month before. The group skips the leading slash so the path can be resolved against the
		// base.
		Matcher prev = Pattern.compile("id=\"prevMonth\".*?GetBody\\('createdPick','/([^']+)'").matcher(get(CALENDAR + "&nameCalendar=createdPick&divName=createdPick"));
		assertTrue(prev.find());
		String february = get(prev.group(1));
		assertTrue(february, february.contains("fevereiro") && february.contains("<option value=\"Cookbook\" >") && !february.contains("Guitar"));
		// This asks the picked-day calendar for week mode on a chosen day, so the range shown is
		// the week holding that day.
		String day = get(CALENDAR + "&nameCalendar=createdPick&divName=createdPick&mode=week&yearSelected=2024&monthSelected=1&daySelected=15");
		assertTrue(day, day.contains("14 jan. - 20 jan. 2024") && day.contains("<option value=\"Java Handbook\" >"));
	}

	/** A product saved without a date has no day on the calendars; the others still show. */
	@Test
	public void datelessProductHasNoDay() throws Exception {
		login("admin", "admin");
		// This saves a new product with empty date fields and no file bytes, so the calendars
		// below must show the same items as before.
		String page = FileAndPickListTest.saveProduct(this, CrudSaveTest.token(get("JHeatAction.do?action=insertObject&sectionName=catalog&className=shop.Product&id=0")), "", "", new byte[0]);
		assertTrue(page, page.contains("Operation completed successfully."));
		post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productCalendar", "minimum", "0");
		String week = DetailsTest.dwr(this, "getBody", "createdWeek", "/" + CALENDAR + "&nameCalendar=createdWeek&divName=createdWeek");
		assertTrue(week, week.contains("17 mar. - 23 mar. 2024") && week.contains("OUT_OF_STOCK<ul><li>Vinyl record</li></ul>"));
		String month = get(CALENDAR + "&nameCalendar=createdMonth&divName=createdMonth");
		// Splitting with limit -1 gives exactly 2 parts only when the value occurs once, so the
		// dateless product adds no second entry.
		assertTrue(month, month.contains("value=\"Guitar\"") && month.split("value=\"Vinyl record\"", -1).length == 2);
	}

	/** A min date not written dd/MM/yyyy is caught and the calendar opens on today's month, with no items. */
	@Test
	public void badMinDateOpensToday() throws Exception {
		login("admin", "admin");
		post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productCalendar", "minimum", "0");
		// The minDate here is in year-month-day order instead of dd/MM/yyyy.
		String month = get(CALENDAR + "&nameCalendar=createdMonth&divName=createdMonth&minDate=2024-02-01");
		// The expected month name is formatted in the pt-BR locale from the current date, because
		// a bad minDate falls back to today's month.
		assertTrue(month, month.contains(">" + new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(new Date()) + "</span>"));
		// With no checkbox on the page, no item was placed on that month.
		assertFalse(month, month.contains("checkbox"));
	}

	/** First-year, last-year and mode of a calendar are checked when the config is read. */
	@Test
	public void calendarConfigIsChecked() throws Exception {
		try {
			// The first-year value is not a number, so the constructor must throw before fail()
			// runs. The message names the attribute and the element.
			new Calendar(DocumentHelper.parseText("<calendar name=\"c\" first-year=\"20x3\" last-year=\"2025\" mode=\"week\"/>").getRootElement(), "items", 0);
			fail();
		} catch (JHeatException e) {
			assertEquals("Invalid value defined in first-year of element calendar", e.getMessage());
		}
	}
}
