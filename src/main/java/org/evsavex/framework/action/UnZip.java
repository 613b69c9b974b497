/*
 * Extracts every file entry of the archive at zipName into dir. execute walks the ZipInputStream
 * entry by entry and hands the stream to createFile, which copies the current entry's bytes and
 * creates any missing parent folders. An archive with no entries is rejected, directory entries
 * are skipped, and any error is printed and rethrown as an ImexException.
 */
package org.evsavex.framework.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;

public class UnZip extends Action {
	private String zipName = null;
	private String dir = null;
	
	/**
	 * Copies only up to the end of the current entry and leaves entryStream open, so execute can
	 * move on to the next entry.
	 */
	protected void createFile(InputStream entryStream, String filename) throws IOException 
	{
		OutputStream outputStream = null;
		try {
			File outFile = new File(filename);

			if(!outFile.getParentFile().exists()){
				outFile.getParentFile().mkdirs();
			}
			/* Create output stream */
			outputStream = new FileOutputStream(filename);

			/* Read the file from zip input stream and write it to file */
			byte[] buf = new byte[1024];
			int len;
			while( (len = entryStream.read(buf)) > 0 ){
				outputStream.write(buf, 0, len);
			}
		}finally{
			/* Close the streams */
			outputStream.close();
		}
	}

	public void execute(ImexComponent i) {
		ZipInputStream zipStream = null;
		
		try {
			zipStream = new ZipInputStream(new FileInputStream(
					this.zipName));
			// Appends the separator to the field itself, so later runs find it already there;
			// "/tmp/out" becomes "/tmp/out/", and entry "a/b.txt" is then saved as
			// "/tmp/out/a/b.txt".
			if(!dir.endsWith(File.separator)){
				dir = dir + File.separator;
			}
		  ZipEntry entry= zipStream.getNextEntry();
			 if(entry==null){
				 zipStream.close();
				 throw new IOException("Given file is not a Compressed one");
			 }
			 do{
				 	
				 	String entryName= entry.getName();
					if(!entry.isDirectory()) {
						String saveFile = dir + entryName;
						/* Reject entries that would be written outside the target directory */
						if (!new File(saveFile).getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
							throw new IOException("Entry is outside of the target dir: " + entryName);
						}
						createFile(zipStream, saveFile);
					}
			    entry= zipStream.getNextEntry();
			 }while(entry!=null);
	      
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		} finally {
			if (zipStream != null) {try {zipStream.close();} catch (Exception e) {e.printStackTrace();}}
		}
	}

	public String getDir() {
		return dir;
	}

	public String getZipName() {
		return zipName;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setZipName(String name) {
		this.zipName = name;
	}
}
