package org.evsavex.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to extracts the component of a Zip file to a specified Directory.
 * It is using plain java.util.zip package. Optional third party package would be org.apache.tools.zip
 * API - Call storeZipStream () to extract the zip and do the necessary
 */
public class UnZip
{
	/**
	 * Use to test this class
	 *
	 */
    public static void main(String[] args) throws IOException
    {
        new UnZip().storeZipStream(new FileInputStream(args[0]),args[1]);
    }
    /**
     * Create the specific file in specified Directorty from the reference
     * of Inputstream that is passed
     */
    public void createFile(InputStream zipInputStream,String destinationPath)throws IOException
    {
			File file = new File(destinationPath);
			// Entries may name nested folders without a directory entry, so missing parents are
			// created here.
			if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
			OutputStream fileOut = new FileOutputStream(destinationPath);
			//1K chunks
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the current entry only, and the zip stream stays open
			// for the next entry.
			while ((len = zipInputStream.read(buf)) > 0){fileOut.write(buf,0,len);}
			fileOut.close();
    }
    /**
     * Use for storing the zip file to from the FileInputStream to the
     * specified directory.
     * This uses java.util.zip package. Optionaly we can use org.apache.tools.zip
     */
    public void storeZipStream(InputStream inputStream,String destinationPath)throws IOException
    {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        if(!destinationPath.endsWith(File.separator))destinationPath+=File.separator;
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        // An empty stream or one that is not a zip has no first entry.
        if (zipEntry == null){throw new IOException("Given file is not a Compressed one");}
        do
        {
            String zeName = zipEntry.getName();
            // Directory entries are skipped; their folders are created from the file paths.
            if (!zipEntry.isDirectory()){createFile(zipInputStream,entryPath(destinationPath,zeName));}
            zipEntry = zipInputStream.getNextEntry();
        } while (zipEntry != null);
    }
    /**
     * Builds the path of an entry below the given directory and makes sure
     * that it does not resolve to a location outside of that directory
     */
    private String entryPath(String baseDir, String entryName) throws IOException
    {
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        // Canonical paths resolve ".." and links, so an entry like "../x" falls outside basePath
        // and is rejected. The trailing separator keeps a sibling like "/out2" from matching
        // "/out".
        String targetPath = new File(baseDir + entryName).getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return baseDir + entryName;
    }
}
