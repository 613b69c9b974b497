/*
 * Runs the import named by the third argument on each file directly in the root folder whose name
 * contains the filter, then prints the paths of files whose import error message contains the
 * fourth argument. A fresh importer is built per file, and its finish callback hands the message
 * back through a shared static field.
 */
package org.evsavex.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.evsavex.framework.Factory;
import org.evsavex.framework.ImexEvent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.ImexListenerAdapter;
import org.evsavex.framework.Import;

/**
 * Executes an ImEx Transformation on a list of files
 */
public class FilesProcessor
{
	/**
	 * Set by onFinished during execute and read right after it; reset to empty after each file so
	 * one file's error is not reported for the next.
	 */
	static String errorTxt = "";
	
	/**
	 * Main
	 * @param args
	 * @throws ImexException
	 */
	public static void main(String[] args) throws ImexException
	{
		String files = "";
		FileSearcher fs = new FileSearcher();
		fs.setRoot(args[0]);
		fs.setFilter(args[1]);
		List filesList = null;
		try
		{
			fs.processFiles();
			filesList = fs.getFiles();
			for (int i=0; i < filesList.size(); i++)
			{
				try
				{
					Factory factory = new Factory();
					Import importer = factory.createImport(args[2]);
					importer.setDataSource(new FileInputStream((File)filesList.get(i)));
					importer.addImexListener(new ImexListenerAdapter()
					{
						/**
						 * @param e
						 */
						public void onFinished(ImexEvent e)
						{
							errorTxt = e.getErrorMessage();
						}

						/**
						 * @param e
						 */
						public void onStarted(ImexEvent e)
						{
						}
						
					});
					// A failed import throws after onFinished has stored its message.
					try { importer.execute(); } catch (ImexException e) { }
					if ((errorTxt != null) 
					&& (!errorTxt.equals(""))
					&& (errorTxt.indexOf(args[3]) >= 0))
					{
						// Each path is prefixed with CRLF, so the printed list starts with a blank
						// line.
						files += "\r\n" + (File)filesList.get(i);
					}
					errorTxt = "";
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			System.out.println(files);
		}
		catch (Exception e)
		{
			throw new ImexException(e.getMessage());
		}
	}

}
