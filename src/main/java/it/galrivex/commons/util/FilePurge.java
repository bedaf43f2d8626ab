package it.galrivex.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

/**
 * Directory walker that deletes, or in test mode only collects, every file passing the filters and
 * then empty subdirectories.
 */
public class FilePurge extends DirectoryWalker {
	
	public static final long DAY_IN_MILLISEC = 1000 * 60 * 60 * 24;
	
	protected static final Logger log = Logger.getLogger(FilePurge.class);
	
	private boolean deleteEmptyDir = true;
	
	/**
	 * Test mode is the default, so nothing is removed unless setOnlyTest(false) is called.
	 */
	private boolean onlyTest = true;

	public FilePurge(FileFilter filter, int depthLimit) {
		super(filter, depthLimit);
	}

	public FilePurge(IOFileFilter directoryFilter, IOFileFilter fileFilter,
			int depthLimit) {
		super(directoryFilter, fileFilter, depthLimit);
	}
	
	public FilePurge() {
		super();
	}
	
	/**
	 * 
	 * Restituisce la lista dei files eliminati (o da eliminare, in modalita' test)
	 * a partire dal direttorio indicato
	 * 
	 */
	public List<File> purge(File startDirectory)
			throws IOException {
		List<File> results = new ArrayList<File>();
		// Walk order is depth first, so files are handled before handleDirectoryEnd checks whether
		// their directory became empty.
		walk(startDirectory, results);
		
		if (isOnlyTest()) {
			printFiles(results);
		}
		
		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.commons.io.DirectoryWalker#handleDirectory(java.io.File,
	 * int, java.util.Collection)
	 */
	protected boolean handleDirectory(File directory, int depth, Collection results) {
		// Always descends; which directories are entered is left to the directory filter given to
		// the constructor.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.commons.io.DirectoryWalker#handleFile(java.io.File,
	 * int, java.util.Collection)
	 */
	protected void handleFile(File file, int depth, Collection results) {
		delete(file,results);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.commons.io.DirectoryWalker#handleDirectoryEnd(java.io.File,
	 * int, java.util.Collection)
	 */
	protected void handleDirectoryEnd(File directory, int depth, Collection results)
			throws IOException {
		//delete the directory only if deleteEmptyDir is true, the directory is not the
		//first directory, (the first directory is logically the starting point of the
		//directory walker) and the directory is empty
		if (isDeleteEmptyDir() && depth > 0 && directory.listFiles().length == 0) {
			delete(directory,results);
		}
	}

	protected void delete(File file, Collection results) {
		// The file is recorded as deleted even when delete() fails, because the boolean result of
		// delete is ignored.
		results.add(file);
		log.debug("DELETE FILE: " + file.getAbsoluteFile());
		
		if (!isOnlyTest()) {
			file.delete();
		}
	}

	public boolean isOnlyTest() {
		return onlyTest;
	}

	public void setOnlyTest(boolean onlyTest) {
		this.onlyTest = onlyTest;
	}

	public boolean isDeleteEmptyDir() {
		return deleteEmptyDir;
	}

	public void setDeleteEmptyDir(boolean deleteEmptyDir) {
		this.deleteEmptyDir = deleteEmptyDir;
	}
	
	/**
	 * Elimina i files con suffisso .pdf piu' vecchi di 21 giorni
	 * nel direttorio indicato
	 * 
     * @throws IOException
	 * 
	 */
	public static void main(String[] args) throws IOException {
		
		long nDays = 21;
		String fileSuffix = ".pdf";
		
		// 21 days is 1,814,400,000 ms before now.
		long cutoff = System.currentTimeMillis() - (nDays * DAY_IN_MILLISEC);
		
		IOFileFilter ageFileFilter = FileFilterUtils.ageFileFilter(cutoff);
		IOFileFilter suffixFileFilter = FileFilterUtils.suffixFileFilter(fileSuffix);
		IOFileFilter fileFilter = FileFilterUtils.andFileFilter(ageFileFilter,
				suffixFileFilter);
		FilePurge filePurge = new FilePurge(null, fileFilter, -1);

		//purge dei file
		filePurge.setOnlyTest(false);
		filePurge.purge(new File("\\\\fileserver.example\\StampeNegozi$\\modulo-riordino-promozionale"));
		
	}
	
	public void printFiles(Collection<File> files) {
		
		for (File file : files) {
			String msg = "FILE: " + file.getAbsolutePath() + " Size:"
			+ file.length() + " Last modified:"
			+ new Date(file.lastModified());
			
			log.info(msg);
			System.out.println(msg);
		}
	}
	
	
}
