/*
 * Loads a Pentaho MasterReport from a URL and copies the parameters collected through
 * setReportParameters into the report's parameter values before returning it.
 */
package com.lordalio.ui.reporting;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class ReportGenerator 
	 extends AbstractReportGenerator {
	
	private static final Logger logger = Logger.getLogger(ReportGenerator.class);
	
	private URL reportDefinitionURL;
	
	/**
	 * Keeps its entries across calls; setting the same key again replaces the earlier value.
	 */
	private Map<String, Object> parameters = new 
			HashMap<String, Object>();	
  
	public ReportGenerator(URL reportDefinitionURL) {
		this.reportDefinitionURL = reportDefinitionURL;
	}
	
	/**
	 *	Loads the report definition and applies the report parameters.
	 */
	public MasterReport getReportDefinition(){
		MasterReport report;
		ResourceManager resourceManager = new ResourceManager();
		try {
			// Parses the definition fresh on every call, so each returned report is a separate
			// object.
			Resource resource = resourceManager.createDirectly(reportDefinitionURL,MasterReport.class);
			report = (MasterReport) resource.getResource();
			Map<String, Object> reportParameters = getReportParameters();
			if (reportParameters != null && !reportParameters.isEmpty()) {
				for (Map.Entry<String, Object> e : reportParameters.entrySet()) {
					report.getParameterValues().put(e.getKey(), e.getValue());
				}
			}
		} catch (ResourceException e) {
			logger.error("Error generating report "
					+ reportDefinitionURL + ": " + e.getMessage());
			// On a load failure the error is only logged, and callers get null and must check for
			// it.
			return null;
		}
		return report;
	}
	
	public Map<String, Object> getReportParameters() {
		return parameters;
	}
	
	public void setReportParameters(String key, Object value) {
		parameters.put(key, value);
	}
	
	@Override
	public DataFactory getDataFactory() {
		// Supplies no DataFactory here.
		return null;
	}

}
