/*
 * Checks the report endpoints by requesting PDF and XLS files and reading them back. PDFs go
 * through PdfReader and PdfTextExtractor as page text, and XLS files through Apache POI as rows of
 * non-empty cells. Requests use the class's own HttpClient, whose CookieManager keeps the session
 * that start logs in, and post returns the raw bytes of each answer. Tests insert plants, assets,
 * points and readings straight into the database, then compare the extracted text and cells with
 * strings built from the same values.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportTest extends WebTestSupport {

	/**
	 * Shared by all tests in the class; its cookie store carries the session from start's
	 * /doLogin.
	 */
	private static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		login("admin");
		// This /doLogin goes through http, so its session cookie lands in that client's
		// CookieManager.
		post("/doLogin", "username", "admin", "password", "secret", "company", "sdt");
	}

	@Test
	public void treeListOfTheWholeTree() throws Exception {
		// A Client with no session is refused with 401 before any data exists.
		assertEquals(401, new Client().post("/getReport/treeList").statusCode());
		int plant = db().insert("INSERT INTO plant (name) VALUES ('North')");
		int location = db().insert("INSERT INTO location (name, plant_id) VALUES ('Hall', ?)", plant);
		db().insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", db().insert("INSERT INTO asset (name) VALUES ('Fan')"), location);
		String text = pdfText(post("/getReport/treeList"));
		// The date is today's, formatted in dd-MM-yyyy with the JVM's default time zone.
		assertTrue(text, text.startsWith("Tree list\nDate: " + new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
		// Each node is listed with its type, its backslash path and its name: plant first, then
		// location, then readable asset.
		assertTrue(text, text.contains("Type Path Name\nPLANT North North\nLOCATION North\\Hall Hall\nASSETREADABLE North\\Hall\\Fan Fan\n"));
	}

	@Test
	public void chartAsPdfAndWithTheDataRowsOfEachPlotAsXls() throws Exception {
		int asset = db().insert("INSERT INTO asset (name) VALUES ('Pump')");
		int readable = db().insert("INSERT INTO asset_readable (asset_id) VALUES (?)", asset);
		int pom = db().insert("INSERT INTO point_of_measure (asset_readable_id, name) VALUES (?, 'P')", readable);
		int dyn = db().insert("INSERT INTO point_of_measure_dynamic (point_of_measure_id, name, wf_unit) VALUES (?, 'Vib', 1)", pom);
		int temp = db().insert("INSERT INTO point_of_measure_static (point_of_measure_id, name, unit, magnitude) VALUES (?, 'Temp', 10, 4)", pom);
		int rms = db().insert("INSERT INTO point_of_measure_dyn_param (point_of_measure_dynamic_id, name, magnitude) VALUES (?, 'RMS', 1)", dyn);
		long[] dates = { Timestamp.valueOf("2024-01-01 12:00:00").getTime(), Timestamp.valueOf("2024-01-02 12:00:00").getTime() };
		int wf = 0;
		for (int i = 0; i < 2; i++) {
			int reading = db().insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, ?)", readable, new Timestamp(dates[i]));
			db().insert("INSERT INTO reading_point_of_measure_static (reading_asset_id, point_of_measure_static_id, val) VALUES (?, ?, ?)", reading, temp, 20 + i);
			db().insert("INSERT INTO reading_point_of_measure_dyn_param (reading_asset_id, point_of_measure_dyn_param_id, val) VALUES (?, ?, ?)", reading, rms, 3 + i);
			// After the loop, wf is the second reading's waveform: four samples of 1 at a rate of
			// 4.
			wf = db().insert("INSERT INTO reading_waveform (reading_asset_id, point_of_measure_dynamic_id, sample_rate, samples) VALUES (?, ?, 4, '1,1,1,1')",
					reading, dyn);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 × 20 PNG, sent below as a base64 data URI in the chart field.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// The Waveform entry has no label, so it is named after its place, Plot 2.
		String[] params = { "exportType", "CHART", "fileType", "PDF", "chart", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()),
				"dataHeader", "[{\"type\":\"Spectrum\",\"label\":\"Spec\",\"color\":\"#FF0000\",\"source\":" + wf + "},{\"type\":\"Waveform\",\"source\":" + wf
						+ "},{\"type\":\"StaticPointOfMeasure\",\"label\":\"Temp\",\"source\":" + temp + "},{\"type\":\"DynParam\",\"label\":\"RMS\",\"source\":"
						+ rms + "}]",
				"dataRows", "[{},{},{\"firstDataPoint\":" + dates[1] + "},{\"lastDataPoint\":" + dates[0] + "}]",
				"contentTable", "{\"title\":\"Pump trend\",\"type\":\"TREND\"}" };
		String text = pdfText(post("/getReport/exportData", params));
		// The PDF lists each plot's label in order, with the unlabelled second plot shown as Plot
		// 2.
		assertTrue(text, text.contains("Pump trend") && text.contains("Trend") && text.contains("Spec\nPlot 2\nTemp\nRMS"));
		// params[3] is the fileType value, so the same request now asks for XLS.
		params[3] = "XLS";
		// Only rows after the header row "Plot|Time|unitless Acceleration" are compared. Four
		// samples of 1 at rate 4 give spectrum bins at 0, 1 and 2 Hz (4/4 = 1 Hz apart, 4/2 + 1 =
		// 3 bins), and waveform times of i/4, from 0 to 0.75. Temp keeps only the reading at or
		// after firstDataPoint, 21.0, and RMS only the one at or before lastDataPoint, 3.0.
		List<String> rows = xlsRows(post("/getReport/exportData", params));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// the DC of 1 at 0 Hz, then nothing; the waveform on its time axis; each trend within its bounds
		assertEquals("[Spec|0.0|1.0, Spec|1.0|0.0, Spec|2.0|0.0, Plot 2|0.0|1.0, Plot 2|0.25|1.0, Plot 2|0.5|1.0, Plot 2|0.75|1.0, Temp|"
				+ format.format(dates[1]) + "|21.0, RMS|" + format.format(dates[0]) + "|3.0]", rows.subList(rows.indexOf("Plot|Time|unitless Acceleration") + 1,
						rows.size()).toString());
	}

	@Test
	public void tableWithSpansAndColoursAsPdfAndXls() throws Exception {
		// The second and third entries of a cell are its row span and column span, as the merged
		// regions checked below show; the text is percent-decoded, so Point%20name prints as Point
		// name.
		String[] params = { "exportType", "TABLE", "fileType", "PDF", "dataRows", "{\"cols\":3,\"rows\":2,\"array\":["
				+ "[[\"Point%20name\",\"\",\"2\",\"##FF000080\",\"#FFFFFF\",1],[\"Value\",null,null,null,null,1]],"
				+ "[[\"P1\",null,null,\"#00FF00\",null,0],[\"Temp\",null,null,null,null,0],[\"40\",null,null,null,null,0]]]}",
				"contentTable", "{\"title\":\"Matrix\"}" };
		String text = pdfText(post("/getReport/exportData", params));
		assertTrue(text, text.contains("Matrix") && text.contains("Point name Value"));
		params[3] = "XLS";
		byte[] xls = post("/getReport/exportData", params);
		List<String> rows = xlsRows(xls);
		// The title row's second cell is read from the file rather than fixed.
		assertEquals("[Matrix|" + rows.get(0).split("\\|")[1] + ", Point name|Value, P1|Temp|40]", rows.toString());
		// Point name spans two columns, merging B4:C4; this table starts at column B, row 4.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		// the header over P1 and Temp
		assertTrue(sheet.getMergedRegions().stream().anyMatch(r -> r.formatAsString().equals("B4:C4")));
		// more rows than an A4 page holds
		StringBuilder matrix = new StringBuilder("{\"cols\":2,\"rows\":40,\"array\":[");
		// 40 rows spill past one page; R39 must still appear in both formats.
		for (int i = 0; i < 40; i++) {
			matrix.append(i == 0 ? "" : ",").append("[[\"R" + i + "\",null,\"1\",null,null,0],[\"x\",null,null,null,null,0]]");
		}
		params[5] = matrix + "]}";
		assertTrue(xlsRows(post("/getReport/exportData", params)).contains("R39|x"));
		params[3] = "PDF";
		// pdfText joins every page, so the last row is found wherever it falls.
		assertTrue(pdfText(post("/getReport/exportData", params)).contains("R39 x"));
		// a point's name over the rows of its parameters
		params[5] = "{\"cols\":3,\"rows\":3,\"array\":[[[\"Span%20test\",\"\",\"3\",\"\",\"\",1]],"
				+ "[[\"PMs\",\"2\",\"1\",\"#00FF00\",\"\",1],[\"11.5\",\"\",\"1\",\"\",\"\",0],[\"12.5\",\"\",\"1\",\"\",\"\",0]],"
				+ "[[\"21.5\",\"\",\"1\",\"\",\"\",0],[\"22.5\",\"\",\"1\",\"\",\"\",0]]]}";
		text = pdfText(post("/getReport/exportData", params));
		// The PDF shows PMs once, above the two value rows it spans.
		assertTrue(text, text.contains("Span test\nPMs\n11.5 12.5\n21.5 22.5"));
		params[3] = "XLS";
		xls = post("/getReport/exportData", params);
		assertEquals("[Span test, PMs|11.5|12.5, 21.5|22.5]", xlsRows(xls).subList(1, 4).toString());
		sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		// PMs over both rows, each value in its column
		assertTrue(sheet.getMergedRegions().stream().anyMatch(r -> r.formatAsString().equals("B5:B6")));
		// PMs spans B5:B6, so the values of both rows sit in columns C and D: row indexes 4 and 5,
		// cell indexes 2 and 3.
		assertEquals("11.5 12.5 21.5 22.5", sheet.getRow(4).getCell(2) + " " + sheet.getRow(4).getCell(3) + " " + sheet.getRow(5).getCell(2) + " "
				+ sheet.getRow(5).getCell(3));
	}

	/** The text of the PDF's pages, each line as drawn. */
	private static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			// PdfReader counts pages from 1; a newline follows each page so the lines of adjacent
			// pages stay apart.
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	/** The non-empty rows of the first sheet, their non-empty cells joined by |. */
	private static List<String> xlsRows(byte[] xls) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Iterating a row visits only cells that exist, and empty cells are skipped, so merged or
		// blank columns close up and P1|Temp|40 reads as neighbours.
		for (Row row : new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0)) {
			StringBuilder line = new StringBuilder();
			for (Cell cell : row) {
				if (!cell.toString().isEmpty()) {
					line.append(line.length() == 0 ? "" : "|").append(cell);
				}
			}
			// A row whose cells are all empty is left out.
			if (line.length() > 0) {
				rows.add(line.toString());
			}
		}
		return rows;
	}

	private static byte[] post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// params must alternate name and value; only the values are URL-encoded in UTF-8, so
			// the names must already be form-safe.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		// The body comes back as bytes whatever the HTTP status, ready for the PDF and XLS
		// readers.
		return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

}
