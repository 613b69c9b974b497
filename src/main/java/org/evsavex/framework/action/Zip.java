/*
 * Packs the files listed in the export's fetched data into one zip archive. Each fetched row is a
 * Map whose "file" key holds a File. Each entry is named by that file's path relative to the
 * parent folder of root, and the file's bytes are copied in 1024-byte chunks.
 */
package org.evsavex.framework.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.ImexException;

public class Zip extends Action {
	private String zipName = null;
	private String fileName = null;
	public void execute(Export e) {
		List files = new ArrayList();
		List fd = e.getFetchedData();
		File f = null;
		File rootFile = new File(fileName);
		// Without a zipName the archive sits beside root, so root "/data/out/report" gives
		// "/data/out/report.zip".
		if (zipName == null) {
			f = new File(rootFile.getParentFile(), rootFile.getName() + ".zip");
		} else {
			f = new File(zipName);
		}
		System.out.println(f);
		byte[] buf = new byte[1024];
		ZipOutputStream zip = null;		
		try {
			zip = new ZipOutputStream(new FileOutputStream(f));
			for (int i = 0; i < fd.size(); i++) {
				File entryFile = (File) ((Map)fd.get(i)).get("file");
				FileInputStream in = new FileInputStream(entryFile);
				// Strips the parent folder's path plus one separator, so "/data/out/report/a.csv"
				// under root "/data/out/report" becomes the entry "report/a.csv".
				String zipEntryName = entryFile.getAbsolutePath().substring(rootFile.getParentFile().getAbsoluteFile().toString().length() + 1);
				zip.putNextEntry(new ZipEntry(zipEntryName));
				int len;
	
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
				zip.closeEntry();
				in.close();
			}
			zip.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new ImexException(exception.getMessage());
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (Exception ex) {}
			}
		}
	}
	public String getRoot() {
		return fileName;
	}
	public String getZipName() {
		return zipName;
	}
	public void setRoot(String name) {
		this.fileName = name;
	}
	public void setZipName(String name) {
		this.zipName = name;
	}
}
