package org.evsavex.framework.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>FileSearcher</code> class searches all subfolders of a root folder for files
 * matching a given filter. It can also optionally look for a token,
 * and replace the tokens with some different contents. It has the following parameters:
 * <p>
 * root<br>
 * filter<br>
 * token<br>
 * replace<br>
 *
 * @see FileEvent
 */
public class FileSearcher
{

	private List files = new ArrayList();
	
	private Map excludeMap = new HashMap();
	
	public String root;

	public String filter;

	private String token;

	private String replaceWith;

	private int count;

	private boolean replace = false;

	private boolean contains = false;
	
	private boolean includeSubFolders = false;

	private boolean printit = false;

	private String showFolders = "false";

	private FileSearchListener listener;

	public Date modifiedSince = null;

	public Date modifiedBefore = null;

	private Log logger = LogFactory.getLog("imex.util.filesearcher");

	/**
	 * Constructor
	 */
	public FileSearcher()
	{
		super();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		try
		{
			// This wide default window lets almost every file through. ExtensionFilter compares
			// strictly, so a file dated exactly on a bound is rejected.
			modifiedSince = df.parse("01/01/1980");
			modifiedBefore = df.parse("01/01/2200");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Main
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException
	{
		FileSearcher fs = new FileSearcher();
		fs.setRoot(args[0]);
		fs.setFilter(args[1]);
		// Arguments are root, filter, then either "print" or a token, then an optional
		// replacement. A replacement turns on replace mode, which takes priority over contains
		// mode.
		if (args.length > 2 && args[2].equals("print"))
		{
			fs.setPrintit(true);
		}
		else
		{
			if (args.length > 2)
			{
				fs.setToken(args[2]);
			}
			if (args.length > 3)
			{
				fs.setReplaceWith(args[3]);
			}
		}
		fs.processFiles();
	}

	public void addExcludePath(String excludePath)
	{
		logger.info("now adding " + new File(excludePath).getAbsoluteFile().toString());
		// Keys are absolute paths, resolved against the current working directory, and are matched
		// against getAbsoluteFile() in processFiles. The value only marks presence.
		this.excludeMap.put(new File(excludePath).getAbsoluteFile().toString(), new Object());
	}
	
	/**
	 * Checks a file for a token
	 * @param file
	 * @return
	 * @throws IOException
	 */
	protected boolean checkFile(File file) throws IOException
	{
		String s = file.toString();
		String code = load(s);
		// Requires a token. contains mode is switched on only by setToken with a non-empty string.
		if (code.indexOf(this.token, 0) >= 0)
		{
			logger.info(s);
			count++;
			files.add(file);
			if (listener != null)
			{
				listener.fileFound(new FileEvent(file));
			}
			return true;
		}
		return false;
	}

	/**
	 * Edits source code
	 * @param fname
	 * @param code
	 * @return the edited code, or null if the token was not found
	 */
	protected String editCode(String fname, String code)
	{
		int s = 0;
		StringBuffer b = new StringBuffer();
		int i = 0;
		int e = 0;
		int lastI = 0;
		// e counts loop passes, so getReplaceString receives the zero-based occurrence number. s >
		// 0 afterwards means at least one match was found. Replace mode also needs a token,
		// because indexOf throws on null.
		while (i >= 0)
		{
			i = code.indexOf(this.token, s);
			if (i >= 0)
			{
				b.append(code.substring(s, i) + getReplaceString(e));
				s = i + token.length();
				lastI = i;
			}
			e++;
		}
		if (s > 0)
		{
			count++;
			logger.info(fname);
			// Here lastI plus the token length equals s, so this appends the text after the last
			// match. For "a.b.c" with "." replaced by "-", the pieces are "a-", "b-", then "c".
			b.append(code.substring(lastI + this.token.length(), code.length()));
			return b.toString();
		}
		else
		{
			return null;
		}

	}

	/**
	 * @return
	 */
	public Map getExcludeMap()
	{
		return excludeMap;
	}
	
	/**
	 * @return
	 */
	public List getFiles()
	{
		return this.files;
	}

	/**
	 * @return
	 */
	public String getFilter()
	{
		return this.filter;
	}

	/**
	 * @return
	 */
	public FileSearchListener getListener()
	{
		return this.listener;
	}

	public Date getModifiedBefore()
	{
		return this.modifiedBefore;
	}
	
	public Date getModifiedSince()
	{
		return this.modifiedSince;
	}

	/**
	 * @return
	 */
	protected String getReplaceString(int index)
	{
		return this.replaceWith;
	}

	/**
	 * @return
	 */
	public String getReplaceWith()
	{
		return this.replaceWith;
	}

	/**
	 * @return
	 */
	public String getRoot()
	{
		return this.root;
	}

	/**
	 * @return
	 */
	public String getShowFolders()
	{
		return showFolders;
	}

	/**
	 * @return
	 */
	public String getToken()
	{
		return this.token;
	}

	/**
	 * @return
	 */
	public boolean isIncludeSubFolders()
	{
		return includeSubFolders;
	}
	
	/**
	 * @return
	 */
	public boolean isPrintit()
	{
		return printit;
	}

	/**
	 * Loads a file
	 * @param source
	 * @return
	 * @throws IOException
	 */
	protected String load(String source) throws IOException
	{
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(source));
			StringBuffer buf = new StringBuffer();
			// read as it is, line ends included, so a rewritten file changes only where replaced
			char[] chars = new char[4096];
			int n = 0;
			while ((n = in.read(chars)) > 0)
			{
				buf.append(chars, 0, n);
			}
			return buf.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}
	}

	/**
	 * @param filename
	 * @throws IOException
	 */
	public void printFile(String filename) throws IOException
	{
		logger.info(filename);
		String code = load(filename);
		logger.info(code);
	}

	/**
	 * Processes a file
	 * @param infile
	 * @throws IOException
	 */
	public void processFile(File infile) throws IOException
	{
		String fname = infile.toString();
		String code = load(fname);
		code = editCode(fname, code);
		if (code != null)
		{
			// The file is overwritten only when editCode found the token. The listener is still
			// told about every processed file, including unchanged ones.
			PrintStream out = new PrintStream(new FileOutputStream(fname));
			out.print(code);
			out.flush();
			out.close();
		}
		if (listener != null)
		{
			listener.fileFound(new FileEvent(infile));
		}
	}

	/**
	 * Process file with default root
	 * @throws IOException
	 */
	public void processFiles() throws IOException
	{
		processFiles(this.root);
	}

	/**
	 * Processes the files of the subdirectory
	 * @throws IOException
	 */
	public void processFiles(String root) throws IOException
	{
		File startPath = new File(root);
		File[] allFiles =
			startPath.listFiles(new ExtensionFilter(this.filter));
		Map map = this.getExcludeMap();
		for (int i = 0; (allFiles != null) && (i < allFiles.length); i++)
		{
			// Exclusion applies to directories as well, so an excluded folder is never descended
			// into.
			if (map.get(allFiles[i].getAbsoluteFile().toString()) == null)
			{
				if (allFiles[i].isDirectory())
				{
					// Folders are listed only when showFolders is exactly the string "true".
					if ("true".equals(this.showFolders))
					{
						this.files.add(allFiles[i]);
					}
					if (this.includeSubFolders)
					{
						processFiles(allFiles[i].getAbsolutePath());
					}
				}
				else
				{
					// Mode order is replace, contains, print, then plain listing. Replace errors
					// are caught per file. Errors in contains and print mode propagate and end the
					// walk.
					if (this.replace)
					{
						try
						{
							// Replace mode
							processFile(allFiles[i]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (this.contains)
					{
						// Contains mode
						checkFile(allFiles[i]);
					}
					else if (this.printit)
					{
						// Print mode
						printFile(allFiles[i].toString());
					}
					else
					{
						this.count++;
						this.files.add(allFiles[i]);
						logger.info(allFiles[i].toString());
						if (this.listener != null)
						{
							this.listener.fileFound(new FileEvent(allFiles[i]));
						}
					}
				}
			}
		}
	}

	/**
	 * @param map
	 */
	public void setExcludeMap(Map map)
	{
		this.excludeMap = map;
	}
	
	/**
	 * @param list
	 */
	public void setFiles(List list)
	{
		this.files = list;
	}

	/**
	 * @param string
	 */
	public void setFilter(String string)
	{
		this.filter = string;
	}

	/**
	 * @param b
	 */
	public void setIncludeSubFolders(boolean b)
	{
		this.includeSubFolders = b;
	}
	
	/**
	 * @param listener
	 */
	public void setListener(FileSearchListener listener)
	{
		this.listener = listener;
	}

	public void setModifiedBefore(Date modifiedBefore)
	{
		if (modifiedBefore != null)
		{
			this.modifiedBefore = modifiedBefore;
		}
	}
	
	public void setModifiedSince(Date modifiedSince)
	{
		if (modifiedSince != null)
		{
			this.modifiedSince = modifiedSince;
		}
	}

	/**
	 * @param b
	 */
	public void setPrintit(boolean b)
	{
		printit = b;
	}

	/**
	 * @param string
	 */
	public void setReplaceWith(String string)
	{
		this.replaceWith = string;
		// Any call, even with null, switches on replace mode.
		this.replace = true;
	}

	/**
	 * @param string
	 */
	public void setRoot(String string)
	{
		this.root = string;
	}

	/**
	 * @param string
	 */
	public void setShowFolders(String string)
	{
		this.showFolders = string;
	}

	/**
	 * @param string
	 */
	public void setToken(String string)
	{
		// A null or empty token is ignored and leaves the current mode unchanged.
		if ((string != null) && (!"".equals(string)))
		{
			this.token = string;
			this.contains = true;
		}
	}

	/**
	 * Filename filter
	 */
	public class ExtensionFilter implements FileFilter
	{

		String filter = "";

		/**
		 * Constructor
		 * @param extension
		 */
		public ExtensionFilter(String extension)
		{
			this.filter = extension;
		}

		/**
		 * @param f
		 * @return 
		 */
		public boolean accept(File f)
		{
			if (f.isDirectory())
			{
				return true;
			}
			return (
				(f.getName().indexOf(this.filter) >= 0) 
				&& (new Date(f.lastModified()).after(modifiedSince))
				&& (new Date(f.lastModified()).before(modifiedBefore))
			);
		}
	}

}
