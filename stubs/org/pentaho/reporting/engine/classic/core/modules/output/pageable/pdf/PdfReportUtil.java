// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.OutputStream;
import java.util.List;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a report as an A4 PDF: the title, the printed parameters, then the table of the query
 * with its header row repeated on every page. The output stream is left open.
 */
public final class PdfReportUtil {

	private PdfReportUtil() {
	}

	public static void createPDF(MasterReport report, OutputStream out) throws DocumentException {
		ClassicEngineBoot boot = ClassicEngineBoot.getInstance();
		Font plain = new Font(boot.getFont(false), 9);
		Font bold = new Font(boot.getFont(true), 9);
		Document document = new Document(PageSize.A4, 36, 36, 36, 36);
		PdfWriter.getInstance(document, out).setCloseStream(false);
		document.open();
		document.add(new Paragraph(report.getTitle(), new Font(boot.getFont(true), 16)));
		for (String line : report.getParameterLines()) {
			document.add(new Paragraph(line, plain));
		}
		TableModel data = report.getData();
		List<String> columns = data == null ? null : report.getColumns(data);
		if (columns != null && !columns.isEmpty()) {
			PdfPTable table = new PdfPTable(columns.size());
			table.setWidthPercentage(100);
			table.setSpacingBefore(12);
			table.setHeaderRows(1);
			for (String column : columns) {
				PdfPCell cell = new PdfPCell(new Phrase(column, bold));
				cell.setGrayFill(0.85f);
				table.addCell(cell);
			}
			for (int row = 0; row < data.getRowCount(); row++) {
				for (int c = 0; c < columns.size(); c++) {
					Object value = data.getValueAt(row, c);
					table.addCell(new Phrase(value == null ? "" : value.toString(), plain));
				}
			}
			document.add(table);
		}
		document.close();
	}
}
