package com.lordalio.ui.reporting;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;

/**
 * A report generator gives the report definition and the data factory that feeds it.
 */
public abstract class AbstractReportGenerator {

	public abstract MasterReport getReportDefinition();

	public abstract DataFactory getDataFactory();
}
