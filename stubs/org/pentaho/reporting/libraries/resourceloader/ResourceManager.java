// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.libraries.resourceloader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.pentaho.reporting.engine.classic.core.MasterReport;

/**
 * Loads report definitions (see MasterReport for their form).
 */
public class ResourceManager {

	public Resource createDirectly(URL url, Class<?> target) throws ResourceException {
		if (url == null) throw new ResourceException("No resource given");
		Properties definition = new Properties();
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			definition.load(reader);
		} catch (IOException e) {
			throw new ResourceException("Cannot read " + url, e);
		}
		if (definition.getProperty("title") == null) throw new ResourceException(url + " is no report definition");
		return new Resource(new MasterReport(definition));
	}
}
