/*
 * Edits product 4 through a DWR-driven tag pick list and a multipart save with a photo, then
 * downloads the photo and checks that a later save with no file keeps it. The tag calls go through
 * DetailsTest.dwr to the TAGS URL, which names the tags collection of the product form.
 * saveProduct builds the multipart body by hand with boundary b, putting the form fields first and
 * the file part last, and takes its token from the edit form that was fetched before the pick-list
 * calls.
 */
package shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FileAndPickListTest extends ExampleServer {

	/**
	 * typeName_tags_Product is left empty at the end, so each call can append its own action and
	 * item parameters after it.
	 */
	private static final String TAGS = "/JHeatAction.do?sectionName=catalog&className=shop.Product&manyToMany=tags&collection=tags&typeName_tags_Product=";

	/** Posts the product form as the browser does (multipart): the picked tags come as the hidden "tags" fields of the list; no photo is the empty file part of no file picked. */
	static String saveProduct(ExampleServer client, String token, String id, String createdOn, byte[] photo) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// tags is sent twice, first -1 and then 3, as repeated fields of one name.
		String[] fields = { "org.apache.struts.taglib.html.TOKEN", token, "action", "save", "sectionName", "catalog", "className", "shop.Product",
				"id", id, "name", "Vinyl record", "price", "25,00", "stock", "0", "createdOn", createdOn, "status", "OUT_OF_STOCK",
				"category", "2", "tags", "-1", "tags", "3", "submit", "Finish" };
		// Each pair becomes a part opened by --b, with an empty line between its header and its
		// value.
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		// When there is no photo, the file part is still sent, with an empty filename, as a
		// browser does when no file is picked. A photo with bytes is named cover.jpg.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"Product_photo\"; filename=\"" + (photo.length > 0 ? "cover.jpg" : "") + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(photo);
		// The closing delimiter is the boundary followed by two dashes.
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + "JHeatAction.do")).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** Tags picked and dropped over DWR and a photo uploaded are saved with the product; the photo downloads from its details. */
	@Test
	public void photoUploadAndTagPickList() throws Exception {
		login("admin", "admin");
		String form = get("JHeatAction.do?action=updateObject&sectionName=catalog&className=shop.Product&id=4");
		String script = DetailsTest.dwr(this, "getBody", "tagscollection", TAGS + "&action=addItem&tags_name=gift&tags=2");
		DetailsTest.dwr(this, "getBody", "tagscollection", TAGS + "&action=addItem&tags_name=sale&tags=3");
		script = DetailsTest.dwr(this, "getBody", "tagscollection", TAGS + "&action=removeItem&itemValue=2");
		// The reply is a JavaScript string, so the hidden input's quotes arrive escaped. Tags 2
		// and 3 were added and then 2 was removed, so only 3 may remain.
		assertTrue(script, script.contains("name=\\\"tags\\\" value=\\\"3\\\"") && !script.contains("gift"));
		// The bytes include 0, 13 and 10, so the upload and the download must carry a zero byte, a
		// CR and an LF through unchanged.
		byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10 };
		String page = saveProduct(this, CrudSaveTest.token(form), "4", "20/03/2024", photo);
		assertTrue(page, page.contains("Operation completed successfully.") && page.contains(">sale<"));
		assertFalse(page, page.contains(">gift<"));
		// Keeps only the href of the download link. If the pattern does not match, replaceAll
		// returns the page unchanged.
		String link = page.replaceAll("(?s).*href=\"(JHeatAction.do\\?action=download[^\"]*)\".*", "$1");
		HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(base + link)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(photo, file.body());
		// The second save sends an empty file part with a new token, and the same link must still
		// return the first photo's bytes.
		page = saveProduct(this, CrudSaveTest.token(get("JHeatAction.do?action=updateObject&sectionName=catalog&className=shop.Product&id=4")), "4", "20/03/2024", new byte[0]);
		assertTrue(page, page.contains("Operation completed successfully."));
		assertArrayEquals(photo, client.send(HttpRequest.newBuilder(URI.create(base + link)).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
	}
}
