package com.belverix.irc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * The interface <CODE>StorageInterface</CODE> gives access to stored
 * documents and streams.
 */
public interface StorageInterface {

	/**
	 * Load database from given path name.
	 * 
	 * @param dbpath XML database path
	 * @return the database document
	 * @throws IOException
	 * @see java.io.IOException
	 */
	public Document loadDocument(String dbpath) throws IOException;

	/**
	 * Write database document to given path name.
	 * 
	 * @param dbpath path name where to write
	 * @param doc document to write
	 * @throws IOException
	 */
	public void saveDocument(String dbpath, Document doc) throws IOException;

	/**
	 * List entries under root path.
	 * 
	 * @return a list of names 
	 */
	public String[] list();

	/**
	 * List entries under specified path.
	 * 
	 * @return a list of names 
	 * @param path path entry to be listed
	 */
	public String[] list(String path);
	
	/**
	 * Open a new input stream for the given name.
	 * 
	 * @param name the specified name
	 * @return a new input stream
	 * @throws IOException,FileNotFoundException
	 */
	public InputStream getInputStream(String name) throws IOException;
	
	/**
	 * Open a new output stream for the given name.
	 * 
	 * @param name the specified name
	 * @return a new output stream
	 * @throws IOException,FileNotFoundException
	 */
	public OutputStream getOutputStream(String name) throws IOException;
	
}   // interface StorageInterface
