// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Answers each query with the table added under its name.
 */
public class TableDataFactory implements DataFactory {
	private final Map<String, TableModel> tables = new HashMap<>();

	public void addTable(String name, TableModel table) {
		tables.put(name, table);
	}

	@Override
	public TableModel queryData(String query) {
		TableModel table = tables.get(query);
		if (table == null) throw new IllegalArgumentException("No table for query " + query);
		return table;
	}
}
