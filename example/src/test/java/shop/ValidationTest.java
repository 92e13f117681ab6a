/*
 * Drives the catalog's promotion form over HTTP as admin. The checks are that a discount over 100,
 * a zero rate and a lower-case code each bring back their message, that a valid promotion saves,
 * and that a mistyped number redraws the form. Each save fetches a fresh insert form first and
 * posts its token with the full field set.
 */
package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationTest extends ExampleServer {

	private String savePromotion(String code, String rate, String discount) throws Exception {
		// The form is fetched first because the save post must carry the token it holds.
		String form = get("JHeatAction.do?action=insertObject&sectionName=catalog&className=shop.Promotion&id=0");
		return post("JHeatAction.do", "org.apache.struts.taglib.html.TOKEN", CrudSaveTest.token(form), "action", "save",
				"sectionName", "catalog", "className", "shop.Promotion", "id", "", "code", code, "rate", rate, "discount", discount,
				"validMonth", "05/2024", "startsAt", "10:15:00", "createdOn", "01/05/2024 10:00:00", "submit", "Finish");
	}

	private String validateCode(String code) throws Exception {
		return DetailsTest.dwr(this, "invokeValidateProperty", "/JHeatAction.do?action=invokeValidateProperty&sectionName=catalog"
				+ "&className=shop.Promotion&paramName=code&code=" + code);
	}

	/** The input validator sees the posted discount, the output validator the filled object; validate-property over DWR. */
	@Test
	public void validatorsAndValidateProperty() throws Exception {
		login("admin", "admin");
		String page = savePromotion("EASTER", "2,5", "150");
		assertTrue(page, page.contains("A discount can not pass 100%."));
		page = savePromotion("EASTER", "0", "10");
		assertTrue(page, page.contains("The rate of EASTER must be above zero."));
		// Same code and rate as the first try, with a discount under 100, so this save goes
		// through.
		page = savePromotion("EASTER", "2,5", "10");
		assertTrue(page, page.contains("Operation completed successfully.") && page.contains("EASTER"));
		assertTrue(validateCode("spring"), validateCode("spring").contains("\"The code must be in capitals.\""));
		// A capitalised code passes, so the reply carries s0=null instead of a message.
		assertTrue(validateCode("SPRING"), validateCode("SPRING").contains("s0=null"));
	}

	/** A new object's mistyped number gets its message and the whole form again, with the text as typed. */
	@Test
	public void mistypedNumberRedrawsTheForm() throws Exception {
		login("admin", "admin");
		String page = savePromotion("QX1", "1,5x", "10,00");
		assertTrue(page, page.contains("Invalid value for rate.") && page.contains("value=\"1,5x\"") && page.contains("name=\"submit\""));
	}
}
