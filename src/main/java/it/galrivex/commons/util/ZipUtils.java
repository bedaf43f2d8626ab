/*
 * Writes one or more files into a new ZIP archive, one entry per file named after the file,
 * optionally deleting each source once it is written. The many zip overloads only turn names into
 * File objects, single files into one-element arrays and missing options into -1 method and level,
 * a 65536-byte buffer and move false, all ending in the variant that takes a buffer.
 */
package it.galrivex.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * The read chunk size in bytes; not used when a caller passes its own buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 65536;
	
	private ZipUtils() {
	}
    

	public static void zip(String inFilename, String outFilename)
			throws IOException {
		zip(new File(inFilename), outFilename);
	}
	
	public static void zip(String inFilename, String outFilename, boolean move)
		throws IOException {
		zip(new File(inFilename), outFilename, move);
	}
	
	public static void zip(File[] inFiles, String outFilename) throws IOException {
		File outFile = new File(outFilename);
		zip(inFiles, outFile);
	}
	
	public static void zip(File[] inFiles, String outFilename, boolean move) throws IOException {
		File outFile = new File(outFilename);
		zip(inFiles, outFile, move);
	}
	
	
	public static void zip(File inFile, String outFilename) throws IOException {
		
		File[] files = new File[]{inFile};
		zip(files, outFilename);
		
	}
	
	public static void zip(File inFile, File outFile) throws IOException {
		
		File[] files = new File[]{inFile};
		zip(files, outFile);
		
	}
	
	public static void zip(File inFile, File outFile, boolean move) throws IOException {
		
		File[] files = new File[]{inFile};
		zip(files, outFile, move);
		
	}
	
	public static void zip(File inFile, String outFilename, boolean move) throws IOException {
		
		File[] files = new File[]{inFile};
		zip(files, outFilename, move);
		
	}
	

	public static void zip(File[] inFiles, File outFile) throws IOException {
		zip(inFiles, outFile, -1, -1, false);
	}
	
	public static void zip(File[] inFiles, File outFile, boolean move) throws IOException {
		zip(inFiles, outFile, -1, -1, move);
	}
	
	/**
	 * -1 for method or level keeps the ZipOutputStream default, which is DEFLATED.
	 */
	public static void zip(File[] inFiles, File outFile, int method, int level, boolean move) throws IOException {

		byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
		zip(inFiles, outFile, buf, method, level, move);
	}
	
	
	/**
	 * Entries use only the file name, so files from different folders with the same name produce
	 * entries with duplicate names, which putNextEntry rejects with a ZipException.
	 */
	public static void zip(File[] inFiles, File outFile, byte[] buf, int method, int level, boolean move) throws IOException {

		// The archive is overwritten if it exists; both streams are closed on errors too.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
		try {
		
			for (File inFile : inFiles) {
			
				FileInputStream in = new FileInputStream(inFile);
				try {
				
					ZipEntry entry = new ZipEntry(inFile.getName());
				
					if (method != -1) {
						// The method and level are applied before any entry data is written; the
						// method before the entry is put, as it is fixed then.
						out.setMethod(method);
					}
				
					if (method == ZipEntry.STORED) {
						// A stored entry must carry its size and CRC before its data.
						entry.setSize(inFile.length());
						entry.setCrc(org.apache.commons.io.FileUtils.checksumCRC32(inFile));
					}
				
					out.putNextEntry(entry);
				
					if (level != -1) {
						out.setLevel(level);
					}
				
					int len;
				
					// Copies in buffer-sized chunks until read returns -1 at end of file.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				
					out.closeEntry();
				} finally {
					in.close();
				}
			
				// A source is deleted only after its entry is closed and its stream released; the
				// result of delete is ignored, so a file that cannot be deleted stays without any
				// error.
				if (move) {
					inFile.delete();
				}
			}
		
		} finally {
			out.close();
		}
	}
}
