package com.elnerix.updater.customactions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers of the custom actions: statuses, logging, streams, files, zips and XML
 */
public class Util {

	public static IStatus createErrorMessage(String message) {
		return new Status(IStatus.ERROR, Activator.ID, message);
	}

	public static void logError(String message) {
		LogHelper.log(createErrorMessage(message));
	}

	public static void logWarning(String message) {
		LogHelper.log(new Status(IStatus.WARNING, Activator.ID, message));
	}

	/**
	 * @param file
	 * @return the text of the file name after its last dot, or "" if it has none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dotIdx = name.lastIndexOf('.');
		// For example, "a.tar.gz" gives "gz", ".project" gives "project" and "README" gives "".
		return (dotIdx == -1) ? "" : name.substring(dotIdx + 1); //$NON-NLS-1$
	}

	public static void copyStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		try {
			in.transferTo(out);
		} finally {
			// The nested finally still closes the output when closing the input throws.
			try {
				if (closeIn)
					in.close();
			} finally {
				if (closeOut)
					out.close();
			}
		}
	}

	/**
	 * Appends the input to the output, which the caller opens in append mode
	 */
	public static void appendStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		// Adds nothing to copyStream; output is only appended because the caller opened the stream
		// in append mode.
		copyStream(in, closeIn, out, closeOut);
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Extracts every entry of a zip file under a folder; a file that is replaced is backed up
	 * first when there is a store.
	 * 
	 * @return the extracted files
	 * @throws IOException if the zip file can't be read
	 */
	public static File[] unzipFile(File zipFile, File folder, IBackupStore store, String taskName, IProgressMonitor monitor) throws IOException {
		List<File> unzippedFiles = new ArrayList<File>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			// One unit per entry, directories included, to match the worked(1) at the end of each
			// pass.
			monitor.beginTask(taskName, zip.size());
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// The old file is backed up before it is overwritten; directory entries never
					// create backups.
					if (store != null && file.exists())
						store.backup(file);
					// Zips may hold "lib/b.txt" with no "lib/" entry, so the parents are made for
					// every file.
					file.getParentFile().mkdirs();
					// Both streams are closed after each entry, so no file stays open across
					// entries.
					copyStream(zip.getInputStream(entry), true, new FileOutputStream(file), true);
					unzippedFiles.add(file);
				}
				monitor.worked(1);
			}
		} finally {
			// Also runs when the zip can't be opened, before beginTask was ever called.
			monitor.done();
		}
		// Only files are returned, never the directories that were created.
		return unzippedFiles.toArray(new File[unzippedFiles.size()]);
	}

	/**
	 * Appends the children of the extra document's root element under the base document's root
	 * element, and writes the base file back.
	 */
	public static void mergeXMLFiles(File base, File extra) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document baseDocument = builder.parse(base);
			Element baseRoot = baseDocument.getDocumentElement();
			// Whitespace text and comments under the extra root are copied as well.
			NodeList children = builder.parse(extra).getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				// Nodes from another document must be imported before they are appended; the deep
				// import copies whole subtrees.
				baseRoot.appendChild(baseDocument.importNode(children.item(i), true));
			}
			// The base file is written over in place, and the default transformer may add an XML
			// declaration.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(baseDocument), new StreamResult(base));
		} catch (Exception e) {
			// Parse and write failures are only logged; callers get no status.
			logError(NLS.bind(Messages.merge_failed, base.getPath()));
		}
	}
}
