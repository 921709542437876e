/*
 * Drives the reading-analysis endpoints of a running server through one admin session: timeline,
 * trends, waveform, spectrum, audio, parameter matrix, references with relative alarms, and asset
 * events. Each test builds its own asset, points and readings straight in the database with the
 * private insert helpers at the bottom. It then calls the server and compares the JSON answer, or
 * the rows the call left in the database, with values worked out by hand. Readings are dated with
 * day(n), and results are flattened by join into short strings, so one assertEquals checks both
 * content and order.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.run.LaunchProcess;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadingsAnalysisTest extends WebTestSupport {

	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000; dayOf divides by it to turn stored timestamps
	 * back into day numbers.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Session shared by every test in the class; start fills it before any test runs.
	 */
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void timelineGivesTheLoadedReadingsAndLoadsPriorOnes() throws Exception {
		// ar[0] is the asset id and ar[1] its readable asset id; the timeline is asked for by
		// asset, while readings and points hang from the readable asset.
		int[] ar = readable();
		int[] r = new int[5];
		for (int i = 0; i < 5; i++) {
			// r[0] to r[4] fall on days 1 to 5, so index order and date order match.
			r[i] = reading(ar[1], day(i + 1));
		}
		int d = dynamic(pom(ar[1], "P1"), 1);
		// Only r[1] gets a waveform, which is why filtering by the dynamic point further down
		// returns just that reading.
		waveform(r[1], d, 100, "1,2");
		// Caps the readings loaded per asset at two for customer 2 in the server's memory, so with
		// no timestamp the timeline gives only the two newest, r[3] and r[4].
		LaunchProcess.getMemoryMgr().getCustomerById(2).toJson().put("maxLoadedReadingsByAsset", 2);
		assertEquals("[" + r[3] + ", " + r[4] + "]", ids(timeline("assetId", "" + ar[0])));
		// the two before the timestamp are loaded too
		assertEquals("[" + r[1] + ", " + r[2] + ", " + r[3] + ", " + r[4] + "]", ids(timeline("assetId", "" + ar[0], "timestamp", "" + day(4))));
		// pointOfMeasureId 0 leaves the static point unset, so the filter is by the dynamic point
		// d alone.
		assertEquals("[" + r[1] + "]", ids(timeline("assetId", "" + ar[0], "pointOfMeasureId", "0", "dynPointOfMeasureId", "" + d)));
		// a disabled reading is not one of the two loaded before the timestamp
		db().update("UPDATE reading_asset SET active = FALSE WHERE id = ?", r[2]);
		// With r[2] inactive, the two active readings before day 4 are r[0] and r[1], so r[0] now
		// appears and r[2] is gone.
		assertEquals("[" + r[0] + ", " + r[1] + ", " + r[3] + ", " + r[4] + "]", ids(timeline("assetId", "" + ar[0], "timestamp", "" + day(4))));
	}

	@Test
	public void trendsAreLimitedByIntervalAndConvertedWithinTheMagnitude() throws Exception {
		int[] ar = readable();
		int pom = pom(ar[1], "P1");
		// s is a static point with unit 10, and p is a parameter with unit 13 of a dynamic point
		// whose waveform unit is also 13.
		int s = child("static", pom, "Temp", 10);
		int p = child("dyn_param", dynamic(pom, 13), "Level", 13);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// i = 0 lands 40 days back, i = 1 two days back and i = 2 one day back, so only the
			// first reading falls outside a one-month window.
			int r = reading(ar[1], now - (i == 0 ? 40 : 3 - i) * DAY);
			// Static values 10, 20, 30 and parameter values 100, 200, 300 belong to readings 0, 1
			// and 2.
			value("static", r, s, 10 * (i + 1));
			value("dyn_param", r, p, 100 * (i + 1));
		}
		JSONObject trend = admin.json("/getTrend", "staticPointOfMeasureId", "" + s);
		// Without an interval all three readings come back oldest first, in the point's own unit.
		assertEquals("[10.0, 20.0, 30.0]", values(trend));
		assertEquals(10L, trend.get("unit"));
		// the last month, in degrees Fahrenheit
		trend = admin.json("/getTrend", "staticPointOfMeasureId", "" + s, "dateInterval", "2", "unitOfMeasurement", "11");
		// 20 and 30 become 68 and 86 by × 9/5 + 32; the 40-day-old value of 10 is dropped by the
		// interval.
		assertEquals("[68.0, 86.0]", values(trend));
		assertEquals(11L, trend.get("unit"));
		// a unit of another magnitude leaves the values as read
		assertEquals("[10.0, 20.0, 30.0]", values(admin.json("/getTrend", "staticPointOfMeasureId", "" + s, "unitOfMeasurement", "4")));
		// several series at once; microvolts to decibel microvolts (logarithmic)
		JSONArray trends = (JSONArray) admin.json("/getTrend", "combinedArray", "[{\"dynParamId\":" + p + "},{\"staticPointOfMeasureId\":" + s + "}]",
				"unitOfMeasurement", "14").get("trends");
		// 100, 200 and 300 µV become 20·log10 of each: 40, 46.0206 and 49.542425 after the
		// six-decimal rounding in values.
		assertEquals("[40.0, 46.0206, 49.542425]", values((JSONObject) trends.get(0)));
		// The static series is not of that magnitude, so its values stay as read.
		assertEquals("[10.0, 20.0, 30.0]", values((JSONObject) trends.get(1)));
	}

	@Test
	public void waveformSpectrumAndAudioOfAReading() throws Exception {
		int[] ar = readable();
		int pom = pom(ar[1], "P1");
		int d = dynamic(pom, 1);
		int r = reading(ar[1], day(1));
		StringBuilder samples = new StringBuilder();
		for (int i = 0; i < 2048; i++) {
			// A 50 Hz sine of amplitude 2 sampled at 800 Hz, 16 samples per period, plus a spike
			// of 5 on sample 7 that the reduced view must keep.
			samples.append(i == 0 ? "" : ",").append(2 * Math.sin(2 * Math.PI * 50 * i / 800.0) + (i == 7 ? 5 : 0));
		}
		int w = waveform(r, d, 800, samples.toString());
		String[] at = { "readingAssetId", "" + r, "assetReadableId", "" + ar[0], "pointOfMeasureId", "" + pom, "dynPointOfMeasureId", "" + d };
		JSONArray datos = chart("/getWaveform", at, "alldata", "true", "unitOfMeasurement", "2");
		assertEquals(2048, datos.size());
		// Point i sits at i / 800 seconds.
		assertEquals(1 / 800.0, point(datos, 1)[0], 1e-12);
		// Sample 1 is 2·sin(2π·50/800) = 2·sin(π/8), divided in this unit by standard gravity,
		// 9.80665.
		assertEquals(2 * Math.sin(2 * Math.PI / 16) / 9.80665, point(datos, 1)[1], 1e-9);
		// reduced: at most 1024 points, the largest of each run
		datos = chart("/getWaveform", at);
		// Reducing 2048 samples to 1024 points means runs of two samples each.
		assertEquals(1024, datos.size());
		// Point 3 covers samples 6 and 7; the spike makes sample 7 the largest, so its time,
		// 7/800, is the one kept.
		assertEquals(7 / 800.0, point(datos, 3)[0], 1e-12);
		// the spectrum: 2 at 50 Hz, frequencies up to half the sample rate
		datos = chart("/getSpectrum", at, "alldata", "true");
		// 2048 samples give 2048/2 + 1 = 1025 bins, from 0 Hz up to 400 Hz, which is half of 800.
		assertEquals(1025, datos.size());
		// Bins are 800/2048 = 0.390625 Hz apart, so bin 128 is 128 × 0.390625 = 50 Hz, the sine's
		// frequency.
		assertEquals(50.0, point(datos, 128)[0], 1e-9);
		assertEquals(2.0, point(datos, 128)[1], 0.01);
		// a point the waveform is not of gives nothing
		at[5] = "" + pom(ar[1], "P2");
		// at[5] is the pointOfMeasureId value, now P2, which does not hold dynamic point d, so the
		// spectrum call fails.
		assertEquals("Ko", admin.post("/getSpectrum", at).body());

		// A second HttpClient keeps the session cookie from its own /doLogin call in its
		// CookieManager and reads /getAudio's body as raw bytes.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/doLogin?username=admin&password=secret&company=sdt"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
		// selection takes the waveform id w, not the reading id.
		byte[] wav = http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/getAudio?selection=" + w)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
		// The WAV keeps the waveform's 800 Hz sample rate, with one frame per stored sample.
		assertEquals(800f, audio.getFormat().getSampleRate(), 0);
		assertEquals(2048, audio.getFrameLength());
	}

	@Test
	public void parameterMatrixOfAReading() throws Exception {
		int[] ar = readable();
		int p1 = pom(ar[1], "P1");
		int p2 = pom(ar[1], "P2");
		// The dynamic point is always named Vib; its RMS and Peak parameters become the
		// sub-headers of the matrix.
		int d = dynamic(p1, 1);
		int rms = child("dyn_param", d, "RMS", null);
		// Peak gets no value, so it appears as a header but has no data cell.
		child("dyn_param", d, "Peak", null);
		int r = reading(ar[1], day(1));
		value("static", r, child("static", p1, "Temp", null), 40);
		value("static", r, child("static", p2, "Temp", null), 50);
		value("dyn_param", r, rms, 3);
		JSONObject matrix = admin.json("/getParamMatrix", "assetReadableId", "" + ar[0], "readingAssetId", "" + r);
		JSONObject config = (JSONObject) matrix.get("config");
		assertEquals("Pump", config.get("main"));
		assertEquals("[{\"name\":\"P1\",\"id\":\"" + p1 + "\"},{\"name\":\"P2\",\"id\":\"" + p2 + "\"}]", config.get("rows").toString());
		// json-simple's toString writes '/' as '\/', hence the escaped ids.
		assertEquals("[{\"name\":\"Temp\",\"id\":\"s\\/Temp\"},{\"headers\":[{\"name\":\"RMS\",\"id\":\"d\\/Vib\\/RMS\"},"
				+ "{\"name\":\"Peak\",\"id\":\"d\\/Vib\\/Peak\"}],\"name\":\"Vib\",\"id\":\"d\\/Vib\"}]", config.get("headers").toString());
		assertEquals("[" + p1 + " s/Temp 40.0, " + p2 + " s/Temp 50.0, " + p1 + " d/Vib/RMS 3.0]", join(matrix.get("data"),
				o -> ((JSONObject) o).get("row") + " " + ((JSONObject) o).get("column") + " " + ((JSONObject) o).get("value")));
		// a reading of another asset
		assertEquals("Ko", admin.post("/getParamMatrix", "assetReadableId", "" + readable()[0], "readingAssetId", "" + r).body());
	}

	@Test
	public void referencesAreWhatRelativeAlarmsCompareAgainst() throws Exception {
		int[] ar = readable();
		int d = dynamic(pom(ar[1], "P1"), 1);
		int p = child("dyn_param", d, "RMS", null);
		int[] r = new int[4];
		int[] w = new int[4];
		// Against r[0]'s value of 10, day 2's 13 is 3 above, day 3's 7 is 3 below, and day 4's 11
		// is within 2.
		double[] values = { 10, 13, 7, 11 };
		for (int i = 0; i < 4; i++) {
			r[i] = reading(ar[1], day(i + 1));
			value("dyn_param", r[i], p, values[i]);
			w[i] = waveform(r[i], d, 100, "1,2");
		}
		// Relative alarm on p, with a step of 2 upward for the warning and 2 downward for the
		// alert; useStart is sent empty.
		admin.json("/pointOfMeasureMaintenance/addAlarmDynParamRelative", "pointOfMeasureDynParamId", "" + p, "useStart", "", "typeAlarmRelative", "2",
				"incWarning", "2", "decAlert", "2");
		// With no reference set, there is nothing to compare against and no notice.
		assertEquals("[]", notices(p));
		assertEquals("Ok", admin.post("/reference/refmpm", "readingAssetId", "" + r[1], "infometadata", "first").body());
		// Marking r[0] replaces r[1] as the reference, as the single is_reference row counted
		// below shows.
		assertEquals("Ok", admin.post("/reference/refmpm", "readingAssetId", "" + r[0], "infometadata", "new").body());
		// 13 − 10 = 3 passes incWarning 2, giving level 1 from day 2 to day 3; 7 − 10 = −3 passes
		// decAlert 2, giving level 2 from day 3 to day 4, where 11 is back within both.
		assertEquals("[1@2-3, 2@3-4]", notices(p));
		JSONObject ref = db().queryObject("SELECT COUNT(*) AS refs, MAX(ref_info_metadata) AS info FROM reading_asset WHERE is_reference");
		assertEquals("{\"refs\":1,\"info\":\"new\"}", ref.toString());
		// the reference waveform of the point, in a newer reading, gives the parameter's reference value
		assertEquals("Ok", admin.post("/reference/refwaveform", "readingAssetId", "" + r[2], "id", "" + w[2], "dynPointOfMeasureId", "" + d,
				"infometadata", "after repair").body());
		// Now measured against 7: 10 (+3) and 13 (+6) give level 1 from day 1, ending on day 3
		// where 7 equals the reference; 11 (+4) opens level 1 on day 4 with no end, because no
		// later reading closes it.
		assertEquals("[1@1-3, 1@4-null]", notices(p));
		// Waveform w[2] belongs to r[2], not r[1], so this call is refused.
		assertEquals("Ko", admin.post("/reference/refwaveform", "readingAssetId", "" + r[1], "id", "" + w[2], "dynPointOfMeasureId", "" + d).body());
		assertEquals("Ko", admin.post("/reference/refmpm", "readingAssetId", "999").body());
	}

	@Test
	public void assetEventsAreStored() throws Exception {
		// date is sent in milliseconds and comes back unchanged as eventDate.
		JSONObject answer = admin.json("/assetevent/addevent", "assetId", "" + readable()[0], "date", "" + day(3), "text", "Bearing replaced");
		assertEquals("Ok", answer.get("result"));
		assertEquals("Bearing replaced", ((JSONObject) answer.get("assetEvent")).get("eventText"));
		assertEquals(day(3), ((JSONObject) answer.get("assetEvent")).get("eventDate"));
		// Asset 999 is never created here, so the event is refused.
		assertEquals("Ko", admin.json("/assetevent/addevent", "assetId", "999", "date", "0", "text", "x").get("result"));
	}

	/**
	 * Copies the shared pairs in at and then the extra ones into a new array, so at is left
	 * unchanged; posts the result and returns its datos array.
	 */
	private static JSONArray chart(String path, String[] at, String... more) throws Exception {
		String[] params = new String[at.length + more.length];
		System.arraycopy(at, 0, params, 0, at.length);
		System.arraycopy(more, 0, params, at.length, more.length);
		return (JSONArray) admin.json(path, params).get("datos");
	}

	private static double[] point(JSONArray datos, int i) {
		// Turns one [x, y] entry of datos into doubles, whatever Number type the parser produced.
		return ((List<?>) datos.get(i)).stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
	}

	private static JSONArray timeline(String... params) throws Exception {
		// Re-parses the datos value from its JSON text so it comes back as a JSONArray.
		return (JSONArray) new JSONParser().parse(admin.json("/getTimeline", params).get("datos").toString());
	}

	private static String ids(JSONArray datos) {
		// Gives the ids in the server's order, such as "[7, 8]", so the check covers both which
		// readings came back and their order.
		return join(datos, o -> ((JSONObject) o).get("id"));
	}

	private static String values(JSONObject trend) {
		// Takes y from each [x, y] pair, rounded to six decimals; for example 46.020599913 becomes
		// 46.0206.
		return join(trend.get("datos"), o -> Math.round(((Number) ((JSONArray) o).get(1)).doubleValue() * 1e6) / 1e6);
	}

	/** The notices of the parameter as level@startDay-endDay. */
	private static String notices(int param) throws Exception {
		// Ordering by start_date keeps the string stable when there are several notices; the row
		// keys come back camel-cased.
		return join(db().queryList("SELECT alarm_level, start_date, end_date FROM alarm_notice WHERE point_of_measure_dyn_param_id = ?"
				+ " ORDER BY start_date", param), o -> ((JSONObject) o).get("alarmLevel") + "@" + dayOf(((JSONObject) o).get("startDate")) + "-"
				+ dayOf(((JSONObject) o).get("endDate")));
	}

	@SuppressWarnings("unchecked")
	private static String join(Object list, Function<Object, Object> item) {
		// String.valueOf prints null as "null", which is how an open notice shows as 1@4-null.
		return ((List<Object>) list).stream().map(item).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
	}

	private static Object dayOf(Object millis) {
		// Counts days from day(1): the millis of day(3) give (2 × DAY) / DAY + 1 = 3; a null end
		// passes through as null.
		return millis == null ? null : (((Number) millis).longValue() - day(1)) / DAY + 1;
	}

	private static long day(int day) {
		// Only days 1 to 9 form a valid string, because the day is a single appended digit;
		// Timestamp.valueOf reads the string in the JVM's time zone.
		return Timestamp.valueOf("2024-01-0" + day + " 12:00:00").getTime();
	}

	private static int[] readable() throws Exception {
		int asset = db().insert("INSERT INTO asset (name) VALUES ('Pump')");
		// Returns {asset id, readable asset id}, in that order.
		return new int[] { asset, db().insert("INSERT INTO asset_readable (asset_id) VALUES (?)", asset) };
	}

	private static int pom(int assetReadableId, String name) throws Exception {
		return db().insert("INSERT INTO point_of_measure (asset_readable_id, name) VALUES (?, ?)", assetReadableId, name);
	}

	/** A static point of the point of measure, or a parameter of the dynamic point. */
	private static int child(String kind, int parent, String name, Integer unit) throws Exception {
		// The parent column is point_of_measure_id for "static" and point_of_measure_dynamic_id
		// for "dyn_param"; unit may be null.
		return db().insert("INSERT INTO point_of_measure_" + kind + " (point_of_measure_" + (kind.equals("static") ? "" : "dynamic_") + "id, name, unit)"
				+ " VALUES (?, ?, ?)", parent, name, unit);
	}

	private static int dynamic(int pom, int wfUnit) throws Exception {
		return db().insert("INSERT INTO point_of_measure_dynamic (point_of_measure_id, name, wf_unit) VALUES (?, 'Vib', ?)", pom, wfUnit);
	}

	private static int reading(int assetReadableId, long date) throws Exception {
		return db().insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, ?)", assetReadableId, new Timestamp(date));
	}

	private static void value(String kind, int reading, int point, double val) throws Exception {
		// kind goes into both the table name and the column name, so it must be "static" or
		// "dyn_param".
		db().insert("INSERT INTO reading_point_of_measure_" + kind + " (reading_asset_id, point_of_measure_" + kind + "_id, val) VALUES (?, ?, ?)",
				reading, point, val);
	}

	private static int waveform(int reading, int dynamic, double sampleRate, String samples) throws Exception {
		// samples is comma-separated text; the returned id is what /getAudio and
		// /reference/refwaveform take.
		return db().insert("INSERT INTO reading_waveform (reading_asset_id, point_of_measure_dynamic_id, sample_rate, samples) VALUES (?, ?, ?, ?)",
				reading, dynamic, sampleRate, samples);
	}

}
