// Stand-in for the Pentaho reporting API, written for this project (see README): only the
// members the project calls, rendering real PDFs through iText.
package org.pentaho.reporting.engine.classic.core;

import java.io.IOException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

/**
 * Boots the report engine once: loads the fonts the PDF output writes with.
 */
public final class ClassicEngineBoot {
	private static final ClassicEngineBoot instance = new ClassicEngineBoot();

	private volatile BaseFont plainFont;
	private BaseFont boldFont;

	public static ClassicEngineBoot getInstance() {
		return instance;
	}

	public boolean isBootDone() {
		return plainFont != null;
	}

	public synchronized void start() {
		if (isBootDone()) return;
		try {
			// Windows-1252 so that accented names print
			boldFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			plainFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		} catch (DocumentException | IOException e) {
			throw new IllegalStateException("Report engine boot failed", e);
		}
	}

	/** The boot's font, bold or plain; boots first when needed. */
	public BaseFont getFont(boolean bold) {
		start();
		return bold ? boldFont : plainFont;
	}
}
