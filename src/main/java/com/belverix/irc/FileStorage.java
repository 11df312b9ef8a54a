package com.belverix.irc;

import com.belverix.util.CopyFile;
import com.belverix.util.Debug;
import com.belverix.xml.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A storage class that can be used to load data from file into XML Document objects.
 * This particular implementation uses the local default filesystem as storage.
 */
public class FileStorage
	implements StorageInterface
{

	/**
	 * The default filename extension where none is given.
	 */
	public static final String DEFAULT_DOCUMENT_EXT = ".xml";

	/**
	 * The extension appended to document names; list() only recognises ".xml", so they must agree.
	 */
	String fileExtension = DEFAULT_DOCUMENT_EXT;
	String backupExtension = "~";
	String crashExtension = ".crash";

	File baseDir;
	Loader loader;


	/**
	 * Create with default base directory.
	 * This will create the storage interface with the
	 * base directory set from the java system property
	 * db.template (default-value ./template).
	 */
	public FileStorage () {
		this(System.getProperty("db.template", "./template"));
	}

	/**
	 * Create with custom base directory.
	 * @param base Pathname to base directory.
	 */
	public FileStorage (String base) {
		baseDir = new File(base);
		loader = new Loader();
	}

	public String toString () {
		return new StringBuffer().append("").append(baseDir).toString();
	}

	public File getBaseDir () {
		return baseDir;
	}

	public Document loadDocument (String name) throws IOException {
		File file = new File(baseDir, new StringBuffer().append(name).append(fileExtension).toString());
		try {
			return loader.load(file);
		}
		catch (IOException ioe) {
			// A missing or unreadable file is renamed with ".crash" so the next save does not back
			// up broken data, then the backup is tried.
			if (file.exists()) 
				file.renameTo(new File(new StringBuffer().append(file.getPath()).append(crashExtension).toString()));
			return loadDocumentBackup(name);
		}
		catch (SAXException ex) {
			if (file.exists())
				file.renameTo(new File(new StringBuffer().append(file.getPath()).append(crashExtension).toString()));
			return loadDocumentBackup(name);
		}
	}

	/**
	 * Loads name.xml~; a missing backup throws IOException directly.
	 */
	protected Document loadDocumentBackup (String name) throws IOException {
		try {
			Debug.message(this, new StringBuffer().append("Loading backup for: ").append(name).toString());
			// try backup file
			return loader.load(new File(baseDir, new StringBuffer().append(name).append(fileExtension).append(backupExtension).toString()));
		}
		catch (SAXException ex) {
			// all failed.
			throw new IOException(ex.getMessage());
		}
	}

	public void saveDocument (String name, Document document) throws IOException {
		File file = new File(baseDir, new StringBuffer().append(name).append(fileExtension).toString());

		// Keeps only one previous version; the old backup is deleted before the current file
		// becomes the new backup.
		if (file.exists()) {
			File backup = new File(new StringBuffer().append(file.getPath()).append(backupExtension).toString());
			if (backup.exists())
				backup.delete();
			file.renameTo(backup);
		}

		loader.save(document, file);
	}

	public String[] list () {
		String[] list = baseDir.list(new XmlFilter());
		if (list != null) {
			for (int i = 0; i < list.length; i++)
				list[i] = list[i].substring(0, list[i].lastIndexOf('.'));
		}
		return list;
	}

	public String[] list (String ext) {
		// Unlike the XML filter, the extension is compared case sensitively against the lowercased
		// name, so it must be given in lower case.
		return baseDir.list(new ExtFilter(ext));
	}



	/**
	 * Copies the whole database to another storage medium.
	 * @param destDir A string pointing to the base directory of the
	 *      backup destination.
	 */
	public void copyDatabase (String destDir)
		throws IOException
	{
		copyDatabase(destDir, null);
	}


	/**
	 * Copies the whole database to another storage medium including all
	 * linked extra files.
	 * @param destDir A string pointing to the base directory of the
	 *      backup destination.
	 * @param config The name of the config. 
	 * 	Must be not null if association should take place.
	 */
	public void copyDatabase (String destDir, String config)
		throws IOException
	{
		File destination = new File(destDir);

		// Directory creation failures are not reported; copying then fails per file.
		if (! destination.exists())
			destination.mkdirs();

		String[] list = baseDir.list(new CopyFilter(config));
		if (list != null) {
			for (int i = 0; i < list.length; i++)
				CopyFile.copy(new File(baseDir, list[i]), new File(destDir, list[i]));
		}
	}


	public class XmlFilter
		implements FilenameFilter
	{
		public boolean accept (File dir, String name) {
			return name != null && name.toLowerCase().endsWith(".xml");
		}
	}

	public class ExtFilter
		implements FilenameFilter
	{
		String ext;
		public ExtFilter (String ext) {
			this.ext = ext;
		}

		public boolean accept (File dir, String name) {
			return name != null && name.toLowerCase().endsWith(ext);
		}
	}

	public class CopyFilter
		implements FilenameFilter
	{
		String config = null;

		String[] extensions = { ".xml", ".nxe", ".svg", ".ini" };

		public CopyFilter () {
		}

		public CopyFilter (String config) {
			this.config = config;
		}


		public boolean accept (File dir, String name) {
			if (name != null) {
				if (config != null) {
					// With a config named, that config file is always copied, while other XML
					// documents with a "config" root are excluded.
					if (name.equals(new StringBuffer().append(config).append(".xml").toString()))
						return true;

					if (name.endsWith(DEFAULT_DOCUMENT_EXT)) {
						String docName = name.substring(0, name.length()-DEFAULT_DOCUMENT_EXT.length());
						try {
							// Parses each XML file; a load failure is logged, a file moved aside
							// by the load is skipped, others fall through to the extension check.
							Document doc = loadDocument(docName);
							Element root = doc.getDocumentElement();
							if (root.getNodeName().equals("config")) 
								return false;
						}
						catch (IOException ioe) { Debug.error(ioe); }
						if (! new File(dir, name).exists())
							return false;
					}
				}

				// Extension check is case insensitive.
				name = name.toLowerCase();
				for (int i = 0; i < extensions.length; i++) {
					if (name.endsWith(extensions[i]))
						return true;
				}
			}
			return false;
		}
	}

	public InputStream getInputStream (String filename)
		throws IOException
	{
		File file = new File(baseDir, filename);
		return new FileInputStream(file);
	}

	public OutputStream getOutputStream (String filename)
		throws IOException
	{
		File file = new File(baseDir, filename);
		return new FileOutputStream(file);
	}

	public void deleteDocument (String name)
		throws IOException
	{

		File file = new File(baseDir, new StringBuffer().append(name).append(fileExtension).toString());
		if (file.exists()) {
			File backup = new File(new StringBuffer().append(file.getPath()).append(backupExtension).toString());
			if (backup.exists())
				backup.delete();
			// The backup is removed first; a missing document throws FileNotFoundException.
			if (! file.delete()) 
				throw new IOException(new StringBuffer().append("Cannot delete: ").append(file).toString());
		}
		else 
			throw new FileNotFoundException(new StringBuffer().append("Cannot delete: ").append(file).toString());
	}

	public void deleteAll ()
		throws IOException
	{
		File[] list = baseDir.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// Stops at the first undeletable entry; subdirectories that are not empty cannot
				// be deleted this way.
				if (! list[i].delete()) 
					throw new IOException(new StringBuffer().append("Cannot delete: ").append(list[i]).toString());
			}
			// The base directory itself is removed too.
			if (! baseDir.delete()) 
				throw new IOException(new StringBuffer().append("Cannot delete: ").append(baseDir).toString());
		}
		else 
			throw new IOException(new StringBuffer().append("Storage unaccessible: ").append(baseDir).toString());
	}


}
