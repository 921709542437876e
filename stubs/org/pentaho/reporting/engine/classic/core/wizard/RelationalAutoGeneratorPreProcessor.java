// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core.wizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Lays out every column of the query's table, in its order.
 */
public class RelationalAutoGeneratorPreProcessor {

	public List<String> layOut(TableModel data) {
		List<String> all = new ArrayList<>();
		for (int c = 0; c < data.getColumnCount(); c++) {
			all.add(data.getColumnName(c));
		}
		return all;
	}
}
