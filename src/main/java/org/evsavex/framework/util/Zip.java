package org.evsavex.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;

public class Zip {
	
	private String xml = null;
	private Log logger = LogFactory.getLog("imex.util.zip");

	/**
	 * 
	 * API - Call store() to compress a file or directory
	 * @param args
	 */
	public static void main(String[] args)
	throws IOException {
		Zip x = new Zip();
		// The optional second argument is the xml definition passed to the Export factory.
		if (args.length > 1)
		x.setXml(args[1]);
		x.store(new File(args[0]));
	}

	/**
	 * Method to create a file out of specified InputStream
	 * @param fileInputStream
	 * @param fileName
	 */
	protected void createFile(InputStream fileInputStream,String fileName)throws IOException{
		File file = new File(fileName);
		if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
		OutputStream fileOut = new FileOutputStream(fileName);
		//1K chunks
		byte[] buf = new byte[1024];
		int len;
		while ((len = fileInputStream.read(buf)) > 0)
			fileOut.write(buf,0,len);
		fileOut.close();
	}

	/**
	 * Extracts the files of a zip file into the specified directory
	 * @param zipFile
	 * @param extractTo
	 */
	public void extract(File zipFile,String extractTo)throws IOException{
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
		if (!extractTo.endsWith(File.separator)) extractTo+=File.separator;
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		// The stream is closed here because nothing else closes it on this path.
		if (zipEntry == null){
			zipInputStream.close();
			throw new IOException("Given file is not a Compressed one");
		}
		int count = 0;
		try{
			do{
				String zeName = zipEntry.getName();
				if (!zipEntry.isDirectory()){
					// entryPath rejects any entry that would resolve outside extractTo.
					createFile(zipInputStream,entryPath(extractTo,zeName));
					// Only file entries are counted; directory entries are not.
					count++;
				}
				zipEntry = zipInputStream.getNextEntry();
			}while(zipEntry != null);
		}finally{
			zipInputStream.close();
		}
		logger.info("No of files Extracted : "+count);	
	}

	/**
	 * Builds the path of an entry below the given directory and makes sure
	 * that it does not resolve to a location outside of that directory
	 */
	private String entryPath(String baseDir, String entryName) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		String targetPath = new File(baseDir + entryName).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return baseDir + entryName;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * Compress the files either from xml get query or from root Directory only Files if only one file is
	 * specified
	 * If xml is specified then xml should get root directory and its related files from the query.
	 * @param zipRoot
	 * @param zipFileName
	 */
	public File store(File zipRoot,File zipFileName)
	throws IOException {
		List data = new ArrayList();
		boolean isDirectory = false;
		if (zipRoot.isDirectory()) {
			if (xml == null) {
				FileSearcher fs = new FileSearcher();
				fs.setRoot(zipRoot.getAbsolutePath());
				fs.setFilter("");
				fs.setIncludeSubFolders(true);
				fs.processFiles();
				List files = fs.getFiles();
				for (int i = 0; i < files.size(); i++) {
					Map file = new HashMap();
					file.put("file",files.get(i));
					data.add(file);
				}
			} else {
				final Export zipExp =
					new Factory().createExport(xml);
				final Map exportParms = new HashMap();
				exportParms.put("root",zipRoot.getAbsolutePath());
				zipExp.execute(exportParms);
				// Each fetched row must hold a File under key "file", because the loop below casts
				// it.
				data = zipExp.getFetchedData();
			}
			isDirectory = true;
		} else {
			Map file = new HashMap();
			file.put("file",zipRoot);
			data.add(file);
		}

		if (zipFileName == null) {
			// Without a target name the archive goes next to zipRoot: /data gives /data.zip.
			zipFileName = new File(zipRoot.getParentFile(),(zipRoot.getName() + ".zip"));
			logger.info(zipFileName);
		}

		byte[] buf = new byte[1024];
		ZipOutputStream zipOut = null;

		try {
			zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
			for (int i = 0; i < data.size(); i++) {
				File file = (File) ((Map) data.get(i)).get("file");
				FileInputStream fis = new FileInputStream(file);
				// Entry names are relative to zipRoot, and the +1 drops the separator: root /data
				// and file /data/a/b.txt give "a/b.txt". Files must lie under zipRoot. A single
				// file is stored under its own name.
				String zeName =
					isDirectory
						? file.getAbsolutePath().substring(
							zipRoot.getAbsoluteFile().toString().length() + 1)
						: zipRoot.getName();
				ZipEntry ze = new ZipEntry(zeName);
				zipOut.putNextEntry(ze);
				int len;
				while ((len = fis.read(buf)) > 0) {
					zipOut.write(buf, 0, len);
				}
				zipOut.closeEntry();
				fis.close();
			}
		} finally {
			// The archive is closed even when a file fails, so a failed run can leave a partial
			// zip.
			if (zipOut != null)
				zipOut.close();
		}
		return zipFileName;
	}

	public void store(File zipRoot)
	throws IOException {
		store(zipRoot,null);
	}

}
