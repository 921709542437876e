// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core;

import javax.swing.table.TableModel;

/**
 * Gives a report the table of its query.
 */
public interface DataFactory {
	TableModel queryData(String query);
}
