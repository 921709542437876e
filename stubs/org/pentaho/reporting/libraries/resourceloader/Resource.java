// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.libraries.resourceloader;

/**
 * A loaded resource.
 */
public class Resource {
	private final Object resource;

	public Resource(Object resource) {
		this.resource = resource;
	}

	public Object getResource() {
		return resource;
	}
}
