/*
 * Renders a table described in JSON, with row and column spans, colours and header cells, as a
 * JasperReports document and streams it as PDF or XLS. exportTable loads the classpath template
 * reports/exportTable.jrxml and adds one text field per cell to its first detail band. It places
 * cells on a grid of equal column widths and 17-pixel rows, and tracks row-spanning cells so later
 * rows skip the columns they cover. Cell texts travel as generated String parameters built by
 * cellTextExpression. The design is compiled and filled with an empty data source, so the detail
 * band prints a single time.
 */
package com.lordalio.ui.reporting.matrixexport;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MPMExport {
    private static final Logger logger = Logger.getLogger(MPMExport.class);

    /**
     * Day-first date for the report heading; it is per-thread because SimpleDateFormat is not
     * thread-safe.
     */
    private static final ThreadLocal<DateFormat> sdfFormatDate = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));

    // Declares a String report parameter holding the cell text and returns an expression reading it
    private static JRDesignExpression cellTextExpression(JasperDesign jasperDesign, Map parameters, String name, String text) throws Exception {
		// Keeping the text in the parameter map means it is never parsed as expression code, so
		// quotes or braces in a cell need no escaping. Names must be unique within the design; the
		// caller builds them from the row and cell indexes, one per cell.
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(name);
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);
		parameters.put(name, text);
		return new JRDesignExpression("$P{" + name + "}");
    }

    /**
     * dataRows must be an object holding array (the rows of cells), cols and rows. Each cell is a
     * JSON array of text, rowspan, colspan, background colour, text colour and a header flag,
     * which is 1 for header cells. Any tipo other than exactly "PDF" gives XLS.
     */
    public void exportTable(OutputStream out, String tipo, String dataRows, String content) throws Exception {
		JSONParser parser = new JSONParser();
        JSONObject jsonTable = (JSONObject) parser.parse(dataRows);
		JSONObject contentFields = (JSONObject) parser.parse(content);
		JSONArray jsonRowsArray = (JSONArray) jsonTable.get("array");

		Map parameters = new HashMap();
		String title = (String) contentFields.get("title");
		parameters.put("title", title);
		parameters.put("todayDate", sdfFormatDate.get().format(new Date()));

        ClassLoader cl = this.getClass().getClassLoader();
        InputStream is = cl.getResourceAsStream("reports/exportTable.jrxml");
        JasperDesign jasperDesign = JRXmlLoader.load(is);
        is.close();

		if ( ! tipo.equals("PDF") ) {
			jasperDesign.setIgnorePagination(true);
		}
        JRBand[] bandas =  ((JRDesignSection) jasperDesign.getDetailSection()).getBands();
        JRDesignBand band = (JRDesignBand) bandas[0];
		// Both counts are read as JSON integers; a cols of zero makes the width division below
		// throw ArithmeticException.
		int cols = ((Long) jsonTable.get("cols")).intValue();
		int rows =  ((Long) jsonTable.get("rows")).intValue();

        logger.info("Title: " + title);

        // All cells share widthTotal by integer division, so 10 columns are 80 wide each and cover
        // 800.
        int widthTotal = 802;
        int x = 0;
        int y = 0;
        int width = widthTotal / cols;
        int height = 17;
		float fontSize = 10;
		// Ten or fewer columns keep size 10; beyond that the size drops 2 points per whole ten
		// columns, so 15 columns give 8 and 25 give 6.
		if ( cols / fontSize > 1 ) {
			int valor = (int) (cols / fontSize);
			fontSize = fontSize - 2*valor;
		}

        // One extra row height is needed because y advances before each row is placed, so the
        // first row sits at y=17. With 3 rows the band is 68 high and the last row ends exactly at
        // 68.
        band.setHeight(height*rows+height);
		// start x of a row-spanning cell -> {rows still covered, x after that cell}
		HashMap<Integer, int[]> rowControl = new HashMap<Integer, int[]>();
        for (int index = 0; index < jsonRowsArray.size(); index++) {
        	// A spanning cell in the last used column is never reached by the inner loop of the
        	// rows it covers, because those rows end with x at its start. Checking the previous
        	// row's final x here still counts them down. Example with 80-wide columns: a cell at
        	// x=720 with rowspan 3 is stored with 2, and the next two row starts each decrement it
        	// until it is removed.
        	if ( index > 0 && rowControl.containsKey(x) ) {
				int[] valores = rowControl.get(x);
				valores[0] = valores[0] - 1;
				if (valores[0] == 0)
					rowControl.remove(x);
			}
			x = 0;
        	y = y + height;
            JSONArray row = (JSONArray) jsonRowsArray.get(index);
			JRDesignFrame frame = null;
			int relativeY = y;
            for (int i = 0; i < row.size(); i++) {
				// When the current x is covered by a spanning cell from above, its count drops by
				// one and x jumps past it. The entry is removed once every covered row has been
				// skipped.
				if ( rowControl.containsKey(x) ) {
					int[] valores = rowControl.get(x);
					valores[0] = valores[0] - 1;
					if (valores[0] == 0)
						rowControl.remove(x);
					x = valores[1];
				}
                JSONArray celda = (JSONArray) row.get(i);
				String rowspan = (String) celda.get(1);
				// An empty or missing rowspan, or 1, means no span; a non-numeric value makes
				// parseInt throw NumberFormatException.
				boolean spansRows = rowspan != null && ! rowspan.equals("") && Integer.parseInt(rowspan) > 1;
				// Rows after the first go in a floating frame, so a stretched row pushes later
				// rows down. Cells inside the frame use y=0. A row whose first cell spans rows stays
				// in the band, as the rows it covers do: its frame would grow over their cells.
				if ( index > 0 && x == 0 && ! spansRows ) {
					frame = new JRDesignFrame();
					frame.setPositionType(PositionTypeEnum.FLOAT);
					frame.setX(0);
					frame.setWidth(widthTotal);
					frame.setY(y);
					frame.setHeight(height);
				}
            	JRDesignTextField staticText = new JRDesignTextField();
            	// Cells in a frame float and stretch to fit their text, and
            	// RELATIVE_TO_TALLEST_OBJECT gives every cell of the row the tallest cell's
            	// height.
            	if ( frame != null ) {
					staticText.setPositionType(PositionTypeEnum.FLOAT) ;
					staticText.setStretchWithOverflow(true);
					staticText.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
				}
            	staticText.setFontSize(Float.valueOf(fontSize));
            	// A 1-pixel white border separates neighbouring cells.
            	staticText.getLineBox().getPen().setLineColor(Color.decode("#FFFFFF"));
				staticText.getLineBox().getPen().setLineWidth( new Float(1) );
                String texto = "" + celda.get(0);
				String colspan = (String) celda.get(2);
				String bgcolor = (String) celda.get(3);
				String color = (String) celda.get(4);
                Long cabecera =  ((Long) celda.get(5));

                // Colours are trimmed to the seven-character form Color.decode accepts: a doubled
                // leading # loses one, and anything past seven characters is cut, so "##112233"
                // and "#11223344" both become "#112233".
                if( bgcolor != null ){
                	if( bgcolor.startsWith("##") ) bgcolor = bgcolor.substring(1);
                	if( bgcolor.length() > 7 ) bgcolor = bgcolor.substring(0,7);
				}
				if( color != null ){
					if( color.startsWith("##") ) color = color.substring(1);
					if( color.length() > 7 ) color = color.substring(0,7);
				}
                staticText.setX(x);
				int xInicial = x;
				// An explicit colspan multiplies the column width. Without one, the first cell of
				// row 0 and of rows from index 3 on is two columns wide, while rows 1 and 2 start
				// with a single-width cell.
				if( colspan != null ) {
					staticText.setWidth(width*Integer.parseInt(colspan));
					x = x + width*Integer.parseInt(colspan);
				} else if ( i == 0 && ( index == 0 || index > 2 ) ) {
					staticText.setWidth(width*2);
					x = x + width*2;
				} else {
					staticText.setWidth(width);
					x = x + width;
				}
				// A cell that would end past widthTotal is dropped along with the rest of its row.
				if ( x > widthTotal ) break;
				// Inside a frame, cells sit at the frame's top; the frame itself carries the row's
				// y.
				if ( frame != null ) relativeY = 0;
                staticText.setY(relativeY);
				staticText.setHeight(height);
				// A spanning cell is drawn tall enough for all its rows. It is recorded at its
				// start x with the number of rows below it that must skip it and the x just after
				// it.
				if ( spansRows ) {
					staticText.setHeight(height*Integer.parseInt(rowspan));
					int[] valores = new int[2];
					valores[0] = Integer.parseInt(rowspan)-1;
					valores[1] = x;
					rowControl.put(xInicial, valores);
				}
                if(bgcolor != null && (! bgcolor.equals(""))){
					staticText.setMode(ModeEnum.OPAQUE);
                	staticText.setBackcolor(Color.decode(bgcolor));
                }
				if(color != null && (! color.equals(""))){
					staticText.setForecolor(Color.decode(color));
				}
                // Header cell text is URL-decoded as ISO-8859-1 and shown in bold; other cell text
                // is used unchanged.
                if (cabecera.intValue() == 1) {
                	staticText.setBold(true);
					staticText.setExpression(cellTextExpression(jasperDesign, parameters, "MPM_CELL_" + index + "_" + i, URLDecoder.decode(texto,"ISO-8859-1")));
                } else {
                	staticText.setExpression(cellTextExpression(jasperDesign, parameters, "MPM_CELL_" + index + "_" + i, texto));
                }
            	staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
            	staticText.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				// Cells of a framed row go into its frame, which is added to the band once the row
				// is done; other rows' cells sit directly on the band at absolute y.
				if ( frame != null ) {
					frame.addElement(staticText);
				} else {
					band.addElement(staticText);
				}
            }
			if ( frame != null ) {
				band.addElement(frame);
			}
        }
        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
        // JREmptyDataSource supplies a single record, so the detail band with all cells prints
        // once; all cell text comes from parameters.
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, new JREmptyDataSource());
		if ( tipo.equals("PDF") ) {
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setExporterInput( new SimpleExporterInput(jasperPrint) );
			exporter.setExporterOutput( new SimpleOutputStreamExporterOutput(out) );
			SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
			exporter.setConfiguration(configuration);

			exporter.exportReport();
		} else {
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setExporterInput( new SimpleExporterInput(jasperPrint) );
			exporter.setExporterOutput( new SimpleOutputStreamExporterOutput(out) );
			SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
			configuration.setOnePagePerSheet(false);
			// Unlike the chart export, background colours are kept and empty space between rows
			// and columns is not removed, so the sheet keeps the cell grid and its colours.
			configuration.setIgnoreCellBackground(false);
			configuration.setDetectCellType(true);
			configuration.setCollapseRowSpan(false);
			configuration.setRemoveEmptySpaceBetweenColumns(false);
			configuration.setRemoveEmptySpaceBetweenRows(false);
			exporter.setConfiguration(configuration);

			exporter.exportReport();
		}
    }
}
