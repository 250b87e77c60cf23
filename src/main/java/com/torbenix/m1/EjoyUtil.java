/*
 * Extracts zip archives into a directory, either in one call (unzip, unzip2) or step by step
 * through one static task. createUnzipTask opens the archive, repeated doStepUnzipFileTask calls
 * advance it a chunk or an entry at a time, and closeUnzipTask releases it. detectUnzipSize sums
 * the uncompressed sizes of entries that match the same regular expression, which a caller can
 * compare with getSDFreeSize. Every extraction path uses isInsideDirectory to refuse entries that
 * resolve outside the target. Only one stepwise task can be open; createUnzipTask fails until
 * closeUnzipTask has cleared the previous one.
 */
package com.torbenix.m1;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class EjoyUtil {
	/**
	 * Bytes per read and write; one step copies at most 512 chunks, which is 512 × 2048 =
	 * 1,048,576 bytes.
	 */
	public static int BUFFER = 2048;
	
	/**
	 * Keeps the stepwise task's state between calls; the two streams are non-null only while a
	 * file entry is being copied, and mCurEntry is the entry in work.
	 */
	static class ZipHandler {
		public String mOutPath;
		public String mMatchPattern;
		public ZipFile mZipFile;
		public Enumeration mZipEnum;
		public ZipEntry mCurEntry;
		public BufferedOutputStream mOutputStream;
		public BufferedInputStream mInputStream;
		public long mEntrySize;
		public long mReadSize;
	};

	/**
	 * null means no task is open.
	 */
	private static ZipHandler zipHandler;
	
	/**
	 * Pattern.matches needs the whole entry name to match: ".*\\.png" matches "a/b.png" but not
	 * "a/b.png.bak". If the archive cannot be read, the method returns the sum so far, which is 0
	 * when the archive does not open.
	 */
	public static long detectUnzipSize(String zipPath, String matchPattern) {
		long totalSize = 0;
		try{
			ZipFile zf = new ZipFile(zipPath);
			Enumeration zipEnum = zf.entries();
            ZipEntry entry;
            while(zipEnum.hasMoreElements()) {
            	entry = (ZipEntry)zipEnum.nextElement();
            	if(Pattern.matches(matchPattern, entry.getName())) {
            		totalSize += entry.getSize();
            	}
            }
            zf.close();
		} catch(Exception e) {
			Log.e("EjoyUtil", "detectUnzipSize:"+e.getMessage());
			e.printStackTrace();
		}
		return totalSize;
	}
	
	/**
	 * If opening the zip fails, the new handler is still set, so closeUnzipTask must run before
	 * another task can be created.
	 */
	public static boolean createUnzipTask(String zipPath, String outPath, String matchPattern) {
		if(null != zipHandler) return false;
		try{
			zipHandler = new ZipHandler();
			zipHandler.mOutPath = outPath;
			zipHandler.mMatchPattern = matchPattern;
			zipHandler.mZipFile = new ZipFile(zipPath);
			zipHandler.mZipEnum = zipHandler.mZipFile.entries();
		} catch(Exception e) {
			Log.e("EjoyUtil", "createUnzipTask:"+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	//// return the length of read size
	private static long doWriteOutputFile(BufferedInputStream inputStream, BufferedOutputStream outputStream) throws IOException {
		byte data[] = new byte[BUFFER];
        int count;
        // len stays -1 only when the first read is already at end of stream, which tells the
        // caller the entry is finished; otherwise it is the number of bytes copied.
        long len = -1;
        int i = 0;
        // Capping the reads bounds the work done in one step.
        for(i = 0; i < 512; ++i) {
            if((count = inputStream.read(data, 0, BUFFER)) != -1) {
            	if(len == -1) len = 0;
            	outputStream.write(data, 0, count);
            	len += count;
            } else {
            	break;
            }
        }
        outputStream.flush();
        return len;
		
	}
	
	//// return: [filetype, filename, entrySize, readSize]
	//// filetype: "file" "directory"
	public static String[] doStepUnzipFileTask() {
		// Call repeatedly. Each call either copies the next chunk of the open entry, or closes it
		// and opens the next matching entry. null means no task or no entries left. On an
		// exception the array comes back with null fields, and the entry in work is dropped with
		// its streams, so the next call moves on to a later entry.
		String ret[] = new String[4];
		
		try{
			if(null == zipHandler) return null;
			BufferedInputStream inputStream = zipHandler.mInputStream;
			BufferedOutputStream outputStream = zipHandler.mOutputStream;
			
			
			// Example: a 3 MiB entry reports readSize 1048576, 2097152 and 3145728 on three calls.
			// The fourth call reads -1, closes the streams and goes on to the next entry in that
			// same call.
			if(null != outputStream && null != inputStream) {
				long readLen = doWriteOutputFile(inputStream, outputStream);
				if(-1 != readLen) {
		            zipHandler.mReadSize += readLen;
		            ret[0] = "file";
					ret[1] = zipHandler.mCurEntry.getName();
					ret[2] = String.format("%d", zipHandler.mEntrySize);
					ret[3] = String.format("%d", zipHandler.mReadSize);
		            return ret;
				}
				
				outputStream.flush();
	            outputStream.close();
	            inputStream.close();
	            zipHandler.mInputStream = null;
	            zipHandler.mOutputStream = null;
	            zipHandler.mCurEntry = null;
	        }
			///// create next output
            Enumeration zipEnum = zipHandler.mZipEnum;
            ZipFile zipFile = zipHandler.mZipFile;
            String matchPattern = zipHandler.mMatchPattern;
            
            //// if curEntry == null, find the next valid entry
            if(null == zipHandler.mCurEntry) {
        		while(zipEnum.hasMoreElements()) {
        			ZipEntry entry = (ZipEntry)zipEnum.nextElement();
        			if(Pattern.matches(matchPattern, entry.getName())) {
        				zipHandler.mCurEntry = entry;
        				break;
        			}
        		}
            }
            
            if(null == zipHandler.mCurEntry) {
            	return null;
            }
            
            String outPath = zipHandler.mOutPath;
            ZipEntry processEntry = zipHandler.mCurEntry;
            
            String zipEntryFileName = processEntry.getName();
            String allFileName;
            // A directory entry's name ends with "/", so "img/" becomes "img". The result is
            // ["directory", "img", null, null], and mCurEntry is cleared so the next call searches
            // again.
            if(processEntry.isDirectory()){
            	String folderName = zipEntryFileName.substring(0, zipEntryFileName.length()-1);
            	allFileName = String.format("%s%s%s", outPath,File.separator,folderName);
            	File tmpFile = new File(allFileName);
            	// An entry that resolves outside outPath, such as "../x", is refused; the
            	// exception path then gives an array of nulls.
            	if(!isInsideDirectory(outPath, tmpFile)) {
            		zipHandler.mCurEntry = null;
            		throw new IOException("Entry is outside of the target dir: " + zipEntryFileName);
            	}
                tmpFile.mkdirs();
                ret[0] = "directory";
                ret[1] = folderName;
                zipHandler.mCurEntry = null;
            } else {
            	// This opens the streams but copies nothing yet, so the first report for a file
            	// has readSize 0; entrySize comes from getSize.
            	allFileName = String.format("%s%s%s", outPath,File.separator,zipEntryFileName);
            	File file = new File(allFileName);
            	if(!isInsideDirectory(outPath, file)) {
            		zipHandler.mCurEntry = null;
            		throw new IOException("Entry is outside of the target dir: " + zipEntryFileName);
            	}
            	// Parent folders are created here because a file entry may come before, or
            	// without, its directory entry.
            	createDirectoryIfNeeded(file.getParent());
            	file.createNewFile();
            	InputStream entryStream = zipFile.getInputStream(processEntry);
            	BufferedInputStream zipInputStream = new BufferedInputStream(entryStream);
            	zipHandler.mInputStream = zipInputStream;
            	String strEntry = processEntry.getName();
                String strOutput = String.format("%s%s%s", outPath, File.separator, strEntry);
                FileOutputStream fileOutputStream = new FileOutputStream(strOutput);
                BufferedOutputStream bufOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                zipHandler.mOutputStream = bufOutputStream;
                zipHandler.mEntrySize = processEntry.getSize();
                zipHandler.mReadSize = 0L;
                
                ret[0] = "file";
				ret[1] = zipEntryFileName;
				ret[2] = String.format("%d", zipHandler.mEntrySize);
				ret[3] = String.format("%d", zipHandler.mReadSize);
            }
            
		} catch (Exception e) {
			Log.e("EjoyUtil", "doStepUnzipFileTask:"+e.getMessage());
			e.printStackTrace();
			try {
				if(null != zipHandler.mOutputStream) zipHandler.mOutputStream.close();
				if(null != zipHandler.mInputStream) zipHandler.mInputStream.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			zipHandler.mInputStream = null;
			zipHandler.mOutputStream = null;
			zipHandler.mCurEntry = null;
		}
		return ret;
	}
	
	/**
	 * zipHandler is cleared even when closing throws, so a new task can always start after this.
	 */
	public static void closeUnzipTask() {
		if(null == zipHandler) return;
		try {
			if((null != zipHandler.mOutputStream)) {
				zipHandler.mOutputStream.flush();
				zipHandler.mOutputStream.close();
			}
			if(null != zipHandler.mInputStream) {
				zipHandler.mInputStream.close();
			}
			if(null != zipHandler.mZipFile)
				zipHandler.mZipFile.close();
		} catch (Exception e) {
			Log.e("EjoyUtil", "closeUnzipTask:"+e.getMessage());
			e.printStackTrace();
		}
		zipHandler = null;
	}
	
	/**
	 * Extracts every entry with no pattern filter. Exceptions are printed, not returned. The zip
	 * file is closed either way.
	 */
	public static void unzip2(String zipName, String folderPath) {
		int count;
        BufferedOutputStream dest = null;
        ZipFile zf = null;
         try{
        	File folder = new File(folderPath);
        	if(!folder.exists()) {
        		folder.mkdirs();
        	}
        	zf = new ZipFile(zipName);
            Enumeration zipEnum = zf.entries();
            ZipEntry entry;
            while(zipEnum.hasMoreElements()) {
                 entry = (ZipEntry)zipEnum.nextElement();
                 System.out.println("Extracting: " + entry);
                 File outFile = new File(folderPath+"/"+entry.getName());
                 // One entry outside the target aborts the whole extraction, and entries already
                 // written stay on disk.
                 if(!isInsideDirectory(folderPath, outFile)) {
                	 throw new IOException("Entry is outside of the target dir: " + entry.getName());
                 }
                 if (entry.isDirectory()) {
                	 outFile.mkdirs();
                	 continue;
                 }
                 createDirectoryIfNeeded(outFile.getParent());
                 BufferedInputStream is = new BufferedInputStream(zf.getInputStream(entry));
                 byte data[] = new byte[BUFFER];
                 FileOutputStream fos = new FileOutputStream(outFile);
                 System.out.println("entry.getName(): " + entry.getName());
                 dest = new BufferedOutputStream(fos, BUFFER);
                 while ((count = is.read(data, 0, BUFFER)) != -1) {
                         dest.write(data, 0, count);
                 }
                 dest.flush();
                 dest.close();
                 is.close();
             }
            } catch(Exception e) {
                e.printStackTrace();
         } finally {
        	 try {
        		 if(null != zf) zf.close();
        	 } catch(IOException e) {
        		 e.printStackTrace();
        	 }
         }
	 }
	
	/**
	 * Reads the archive sequentially with ZipInputStream. Any IOException makes it return false,
	 * and files already extracted are left in place.
	 */
	public static boolean unzip(String from, String to) {
	    try{
	       File zipFile = new File(from);
	       createDirectoryIfNeeded(to);
	       ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
	       java.util.zip.ZipEntry zipEntry;
	       File file;
	       String name;
	       while ((zipEntry = in.getNextEntry()) != null) {
	          name = zipEntry.getName();
	          if (zipEntry.isDirectory()) {
        	      // Strips the trailing "/" of a directory entry's name.
        	      name = name.substring(0,name.length()-1);
        	      file = new File(to+File.separator+name);
        	      if (!isInsideDirectory(to, file)) {
        	    	  throw new IOException("Entry is outside of the target dir: " + name);
        	      }
        	      file.mkdirs();
    	      } else {
	              file = new File(to+File.separator+name);
	              if (!isInsideDirectory(to, file)) {
	            	  throw new IOException("Entry is outside of the target dir: " + name);
	              }
	              createDirectoryIfNeeded(file.getParent());
	              file.createNewFile();
	              FileOutputStream out = new FileOutputStream(file);
	              byte[] by = new byte[1024];
	              int c;
	              // in.read returns only the current entry's data and gives -1 at that entry's
	              // end.
	              while ((c = in.read(by)) != -1) {
	                    out.write(by, 0, c);
	                    out.flush();
	              }
	              out.close();
	        }
	      }
	      in.close();
	      return true;   
	   } catch (IOException e) {
	        return false;
	      }
	   }  
	
	/**
	 * Comparing canonical paths resolves ".." and symbolic links. Adding the separator keeps a
	 * base of "/data/out" from accepting "/data/out2/x", and an empty base is treated as the
	 * filesystem root.
	 */
	private static boolean isInsideDirectory(String baseDir, File target) throws IOException {
		String basePath = new File(baseDir.length() == 0 ? File.separator : baseDir).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * mkdirs' result is not checked, and if a file already has this name it is left as it is; the
	 * argument is returned unchanged.
	 */
	public static String createDirectoryIfNeeded(String directoryName)
	{
		File directory = new File(directoryName);
		if (!directory.exists() || !directory.isDirectory())
		{
			directory.mkdirs();
		}		
		return directoryName;
	}
	
	/**
     * get SDCard resource free size
     * @return free size, the unit is byte
     */
    public static long getSDFreeSize() {
    	StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    long blockSize = statfs.getBlockSize();
        long blocks = statfs.getAvailableBlocks();
        // blockSize is a long, so the product is computed in long and doesn't overflow int: 4096 ×
        // 1,000,000 blocks = 4,096,000,000 bytes.
        return (blockSize * blocks);
    }
}
