// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.wizard.RelationalAutoGeneratorPreProcessor;

/**
 * A report loaded from its definition, a properties text: "title" and "parameters" (the parameters
 * printed under the title, comma-separated, each "name" or "name:label").
 */
public class MasterReport {
	private final String title;
	private final List<String> parameters;
	private final Map<String, Object> parameterValues = new HashMap<>();
	private final List<RelationalAutoGeneratorPreProcessor> preProcessors = new ArrayList<>();
	private String query;
	private DataFactory dataFactory;

	public MasterReport(Properties definition) {
		title = definition.getProperty("title");
		parameters = split(definition.getProperty("parameters", ""));
	}

	private static List<String> split(String list) {
		return list.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(list.trim().split("\\s*,\\s*"));
	}

	public Map<String, Object> getParameterValues() {
		return parameterValues;
	}

	public void addPreProcessor(RelationalAutoGeneratorPreProcessor preProcessor) {
		preProcessors.add(preProcessor);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setDataFactory(DataFactory dataFactory) {
		this.dataFactory = dataFactory;
	}

	public String getTitle() {
		return title;
	}

	/** "label: value" of each parameter the definition prints, in its order. */
	public List<String> getParameterLines() {
		List<String> lines = new ArrayList<>();
		for (String parameter : parameters) {
			String[] nameLabel = parameter.split(":", 2);
			Object value = parameterValues.get(nameLabel[0]);
			lines.add(nameLabel[nameLabel.length - 1] + ": " + (value == null ? "" : value));
		}
		return lines;
	}

	/** The table of the report's query, or null when it has no query or no data factory. */
	public TableModel getData() {
		return query == null || dataFactory == null ? null : dataFactory.queryData(query);
	}

	/** The columns to print, as the pre-processors lay them out over data (none without one). */
	public List<String> getColumns(TableModel data) {
		List<String> laidOut = new ArrayList<>();
		for (RelationalAutoGeneratorPreProcessor preProcessor : preProcessors) {
			laidOut = preProcessor.layOut(data);
		}
		return laidOut;
	}
}
