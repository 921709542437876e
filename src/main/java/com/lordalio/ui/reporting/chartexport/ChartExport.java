/*
 * Turns a chart image plus JSON descriptions of its plots into a JasperReports document and writes
 * it as PDF or XLS. exportChart calls generateChart, which parses the JSON and builds a legend
 * table of plot colours and labels. For XLS output it also pulls each plot's data points from the
 * CustomerDataManager into a plot/x/y table. Both tables and the chart metadata go into the
 * parameter map of the classpath template reports/exportChart.jrxml, which is compiled and filled
 * on every call. exportChart then streams the single resulting print to the caller's OutputStream.
 */
package com.lordalio.ui.reporting.chartexport;

import com.lordalio.readings.ReadingPointOfMeasureDynParam;
import com.lordalio.readings.ReadingPointOfMeasureStatic;
import com.lordalio.readings.ReadingWaveform;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynParam;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureStatic;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.measurement.Magnitude;
import com.lordalio.sysitems.measurement.Unit;
import com.lordalio.sysitems.sys.types.DataPoint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChartExport {
	private static final Logger logger = Logger.getLogger(ChartExport.class);

	/**
	 * Maps the content type code to the name shown in the report; the lookup is case-sensitive, so
	 * "WAVEFORM" gives "Waveform" but "waveform" gives an empty chart type.
	 */
	private static final Map<String, String> chartTypeNames = new HashMap<String, String>();
	static {
		chartTypeNames.put("TREND", "Trend");
		chartTypeNames.put("WAVEFORM", "Waveform");
		chartTypeNames.put("SPECTRUM", "Spectrum");
	}
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it formats both
	 * the report date and the trend x values.
	 */
	private static final ThreadLocal<DateFormat> sdfFormatDate = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * Any outFormat other than exactly "PDF", including "pdf", produces XLS output.
	 */
	public void exportChart( CustomerDataManager dm, OutputStream out, BufferedImage bImage, String outFormat, String dataHeader, String dataRows, String contentTable) throws Exception {
		List<JasperPrint> jasperPrintList = generateChart(dm, bImage, outFormat, dataHeader, dataRows, contentTable);

		if ( outFormat.equals("PDF") ) {
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setExporterInput( SimpleExporterInput.getInstance(jasperPrintList) );
			exporter.setExporterOutput( new SimpleOutputStreamExporterOutput(out) );
			SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
			exporter.setConfiguration(configuration);
			exporter.exportReport();
		} else {
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setExporterInput( SimpleExporterInput.getInstance(jasperPrintList) );
			exporter.setExporterOutput( new SimpleOutputStreamExporterOutput(out));
			SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
			// Puts every page on one sheet, stores numeric cells as numbers rather than text, and
			// drops the blank rows and columns left between report elements.
			configuration.setOnePagePerSheet(false);
			configuration.setDetectCellType(true);
			configuration.setCollapseRowSpan(false);
			configuration.setRemoveEmptySpaceBetweenColumns(true);
			configuration.setRemoveEmptySpaceBetweenRows(true);
			exporter.setConfiguration(configuration);
			exporter.exportReport();
		}
	}

	/**
	 * Expects contentTable as a JSON object with title and type, dataHeader as an array of header
	 * objects, and dataRows as an array whose entries line up with the headers by index. Returns a
	 * one-element list; the data table is filled only when outFormat is "XLS", so PDF output
	 * carries just the image and the legend.
	 */
	public List<JasperPrint> generateChart( CustomerDataManager dm,  BufferedImage bImage, String outFormat, String dataHeader, String dataRows, String contentTable) throws Exception {
		JSONParser parser = new JSONParser();
		JSONObject content = (JSONObject) parser.parse(contentTable);
		JSONArray jsonHeaderArray = (JSONArray) parser.parse(dataHeader);
		JSONArray jsonRowsArray = (JSONArray) parser.parse(dataRows);

		// Raw map because the template reads values of mixed types: strings, the BufferedImage and
		// the two data sources.
		Map parameters = new HashMap();
		String title = (String) content.get("title");
		parameters.put("name", title);
		parameters.put("title", title);
		parameters.put("todayDate", sdfFormatDate.get().format(new Date()));
		parameters.put("graph", bImage);
		parameters.put("output_format", outFormat);
		String chartType = "";
		if ( chartTypeNames.containsKey(content.get("type")) )
			chartType = chartTypeNames.get(content.get("type"));
		parameters.put("chartType", chartType);
		logger.info(  "Title: " + title +  ", chart type: " + chartType);
		List<JasperPrint> jasperPrintList = new ArrayList<>();

		String[] nombres = new String[ jsonHeaderArray.size() ];
		DefaultTableModel plotInfoTable = new DefaultTableModel();
		plotInfoTable.addColumn( "plot_color" );
		plotInfoTable.addColumn( "plot_label" );
		
		Vector<String> colNames = new Vector<String>();
		colNames.add("plot_color");
		colNames.add("plot_label");
		
		List<String> names = new ArrayList<String>();
		// One legend row per header, in header order. A third header with no label becomes "Plot
		// 3", and a missing colour falls back to grey #777777. Color.decode throws
		// NumberFormatException on a colour it cannot parse, which aborts the whole export.
		for (int index = 0; index < jsonHeaderArray.size(); index++) {
			JSONObject header = (JSONObject) jsonHeaderArray.get(index);
			String label = (String) header.get("label");
			if ( label == null || label.isEmpty() )
				label = "Plot " + (index + 1);
			names.add( label );
			String color = (String) header.get("color");
			if ( color == null || color.isEmpty() ) color = "#777777";
			Color rgbColor = Color.decode(color);
			// 1x1 swatch of the plot colour for the legend
			BufferedImage imgColor = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
			imgColor.setRGB(0, 0, rgbColor.getRGB() );
			
			Object rows[] = {imgColor, label};
			plotInfoTable.addRow( rows );
		}		
		parameters.put( "PlotInfoDS", new JRTableModelDataSource( plotInfoTable ) );
		
		DefaultTableModel tableModel = new DefaultTableModel();
		tableModel.addColumn("plot");
		tableModel.addColumn("x");
		tableModel.addColumn("y");
		// Axis titles default to empty so the template has values for PDF output and when no
		// header matches a known type.
		parameters.put( "plot_title", "" );
		parameters.put( "x_title", "" );
		parameters.put( "y_title", "" );

		ReadingWaveform rwf = null;
		List<DataPoint> datapoints;

		// Each plot's points are appended to one shared table, tagged with the plot's label in the
		// plot column. The titles are overwritten for every header, so with mixed types the last
		// header's titles are the ones shown.
		if ( outFormat != null && outFormat.equals("XLS") ) {
			for (int index = 0; index < jsonHeaderArray.size(); index++) {
				logger.info("index[" + index + "]: " + jsonHeaderArray.get(index).getClass().getName());
				JSONObject header = (JSONObject) jsonHeaderArray.get(index);
				String type = (String) header.get("type");
				Long order = (Long) header.get("order");
				String label = (String) header.get("label");
				Long source = (Long) header.get("source");

				// Rows are read by the same index as headers, so dataRows needs at least as many
				// entries as dataHeader, or get throws IndexOutOfBoundsException.
				JSONObject row = (JSONObject) jsonRowsArray.get(index);
				logger.info("row[" + index + "]=" + row.toJSONString() );
				// A header without type makes the string switch throw NullPointerException; an
				// unrecognised type adds no rows and leaves the titles set by the previous header.
				switch ( type ) {
				case "Spectrum" :
					parameters.put( "plot_title", "Spectrum");
					parameters.put( "x_title", "Frequency");
					rwf = dm.getWaveformById(source.intValue());
					parameters.put( "y_title", "Amplitude");
					// Spectrum uses the waveform's FFT points, while Waveform below asks the data
					// manager to derive points from the waveform; both store x as a string.
					datapoints = rwf.getFFTDataPoints();
					for (DataPoint dp : datapoints) {
						Object[] dataRow = {Long.valueOf(0), Long.valueOf(0), Long.valueOf(0)};
						dataRow[0] = names.get(index);
						dataRow[1] = "" + dp.getX();
						dataRow[2] = dp.getY();
						tableModel.addRow(dataRow);
					}
					break;
				case "Waveform" :
					parameters.put( "plot_title", "Waveform" );
					parameters.put( "x_title", "Time" );
					rwf = dm.getWaveformById(source.intValue());
					parameters.put( "y_title","Amplitude");
					datapoints = dm.getDataPointsFromWF(rwf);
					for (DataPoint dp : datapoints) {
						Object[] dataRow = {Long.valueOf(0), Long.valueOf(0), Long.valueOf(0)};
						dataRow[0] = names.get(index);
						dataRow[1] = "" + dp.getX();
						dataRow[2] = dp.getY();
						tableModel.addRow(dataRow);
					}
					break;
				case "StaticPointOfMeasure" :
					parameters.put( "plot_title", "Trend" );
					parameters.put( "x_title", "Time" );
					// Trend rows cover the range between the firstDataPoint and lastDataPoint
					// values of the matching dataRows entry; x is the reading time formatted as
					// yyyy-MM-dd HH:mm:ss.
					Long firstDP = (Long) row.get("firstDataPoint");
					Long lastDP = (Long) row.get("lastDataPoint");
					PointOfMeasureStatic sparam = dm.getPointOfMeasureStaticById(source.intValue());
					Unit u = dm.getUnitById(sparam.getUnit());
					Magnitude m = dm.getMagnitudeById(sparam.getMagnitude());
					// The y title is the unit name followed by the magnitude name, separated by a
					// space.
					parameters.put( "y_title", u.getName() + " " + m.getName() );
					List<ReadingPointOfMeasureStatic> readings = dm.getPointOfMeasureStaticReadings(sparam, firstDP, lastDP);
					for (ReadingPointOfMeasureStatic rdp : readings) {
						Object[] dataRow = {Long.valueOf(0), Long.valueOf(0), Long.valueOf(0)};
						dataRow[0] = names.get(index);
						dataRow[1] = sdfFormatDate.get().format( rdp.getMeasureDatetime() );
						dataRow[2] = rdp.getValToDouble();
						tableModel.addRow(dataRow);
					}
					break;
				case "DynParam" :
					parameters.put( "plot_title", "Trend" );
					parameters.put( "x_title", "Time" );
					firstDP = (Long) row.get("firstDataPoint");
					lastDP = (Long) row.get("lastDataPoint");
					PointOfMeasureDynParam dparam = dm.getPointOfMeasureDynParamById(source.intValue());
					u = dm.getUnitById(dparam.getUnit());
					// Unlike the static case, a missing unit here is tolerated, and the title then
					// reads "unitless" followed by the magnitude name.
					String unitlabel = "unitless";
					if (u != null) unitlabel = u.getName();
					m = dm.getMagnitudeById(dparam.getMagnitude());
					parameters.put( "y_title", unitlabel + " " + m.getName() );

					List<ReadingPointOfMeasureDynParam> paramReadings = dm.getParamReadings(dparam, firstDP, lastDP);
					for (ReadingPointOfMeasureDynParam rdp : paramReadings) {
						Object[] dataRow = {Long.valueOf(0), Long.valueOf(0), Long.valueOf(0)};
						dataRow[0] = names.get(index);
						dataRow[1] = sdfFormatDate.get().format( rdp.getMeasureDatetime() );
						dataRow[2] = rdp.getValToDouble();
						tableModel.addRow(dataRow);
					}
					break;
				}	
				nombres[index] = label;
			}
		}
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream is = cl.getResourceAsStream("reports/exportChart.jrxml");
		JasperDesign jasperDesign = JRXmlLoader.load(is);
		is.close();
		// Non-PDF output is laid out as one unpaginated page so the spreadsheet is one continuous
		// sheet without page breaks.
		if ( ! outFormat.equals("PDF") ) {
			jasperDesign.setIgnorePagination(true);
		}

		// The same data source instance is both the DataPointsDS parameter and the report's main
		// data source.
		JRTableModelDataSource dataPointsDS = new JRTableModelDataSource( tableModel );
		parameters.put( "DataPointsDS", dataPointsDS );
		JasperReport jasperReport = JasperCompileManager.compileReport( jasperDesign );
		JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, dataPointsDS );
		jasperPrintList.add(jasperPrint);
		return jasperPrintList;
	}
}
