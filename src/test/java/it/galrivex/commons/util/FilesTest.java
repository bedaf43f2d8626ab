/*
 * Covers file housekeeping: FilePurge used directly, through its timer task and through its main
 * method, plus ZipUtils packing and FileUtils lookup by regex. Every file is created under a
 * per-test temporary folder, with its last-modified time pushed into the past so that age filters
 * have something to select. Purges run first in test mode, where matching files are only reported,
 * and then for real.
 */
package it.galrivex.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.FileCopyUtils;

/** FilePurge and its timer task, ZipUtils, FileUtils with RegexFilenameFilter. */
public class FilesTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates parent directories as needed, writes the file's own name as its content (the zip
     * test reads this back), and sets the modification time daysOld days in the past.
     */
    private File file(File dir, String name, int daysOld) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        FileCopyUtils.copy(name.getBytes(), file);
        file.setLastModified(System.currentTimeMillis() - daysOld * FilePurge.DAY_IN_MILLISEC);
        return file;
    }

    @Test
    public void purgeDeletesFilteredFilesAndEmptiedDirectoriesOnlyOutsideTestMode() throws Exception {
        File root = folder.getRoot();
        File old = file(root, "sub/old.pdf", 30);
        File txt = file(root, "sub2/old.txt", 30);
        // The purge is built with a ".pdf" suffix filter and starts in test mode: it returns the
        // matching file but leaves it on disk.
        FilePurge purge = new FilePurge(null, FileFilterUtils.suffixFileFilter(".pdf"), -1);
        List<File> listed = purge.purge(root);
        assertEquals(Arrays.asList(old), listed);
        assertTrue(old.exists());
        purge.setOnlyTest(false);
        // Once test mode is off, the result lists the deleted file and then its parent directory,
        // which became empty. The .txt file, its directory and the root itself survive.
        assertEquals(Arrays.asList(old, old.getParentFile()), purge.purge(root));
        assertFalse(old.getParentFile().exists());
        assertTrue(txt.exists() && root.exists());
    }

    @Test
    public void timerTaskHandsItsTestModeOnAndCanBeDisabled() throws Exception {
        File old = file(folder.getRoot(), "old.pdf", 30);
        File recent = file(folder.getRoot(), "recent.pdf", 1);
        AgeFilePurgeTimerTask task = new AgeFilePurgeTimerTask();
        task.setBaseDirectory(folder.getRoot().getPath());
        // With a 21-day limit, old.pdf (30 days) qualifies and recent.pdf (1 day) does not.
        task.setDays(21);
        task.setFileSuffix(".pdf");
        task.setOnlyTest(true);
        task.run();
        assertTrue(old.exists());
        task.setOnlyTest(false);
        // A disabled timer makes run() do nothing even though test mode is off, so old.pdf must
        // still exist afterwards.
        task.setDisableTimer(true);
        task.run();
        assertTrue(old.exists());
        task.setDisableTimer(false);
        task.run();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void mainPurgesOldPdfsOfTheFolderItNames() throws Exception {
        // Folder that FilePurge's main is expected to clean, given as a name relative to the child
        // process's working directory, which is set to the temporary root below.
        File named = new File(folder.getRoot(), "\\\\fileserver.example\\StampeNegozi$\\modulo-riordino-promozionale");
        File old = file(named, "vecchio.pdf", 22);
        // Files of 22 and 20 days put the main method's age limit between those two values; the
        // .txt file shows that only PDFs are touched.
        File recent = file(named, "nuovo.pdf", 20);
        File text = file(named, "vecchio.txt", 22);
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs main in a separate JVM with the same classpath, so its relative folder name
        // resolves inside the temporary root; exit code 0 means it finished without error.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), FilePurge.class.getName())
            .directory(folder.getRoot()).redirectErrorStream(true).start();
        assertEquals(0, process.waitFor());
        assertFalse(old.exists());
        assertTrue(recent.exists() && text.exists());
    }

    @Test
    public void zipFormsAndMove() throws Exception {
        File a = file(folder.getRoot(), "a.txt", 0);
        File b = file(folder.getRoot(), "b.txt", 0);
        File single = new File(folder.getRoot(), "a.zip");
        ZipUtils.zip(a.getPath(), single.getPath());
        assertEquals(Arrays.asList("a.txt"), entries(single));
        // The trailing false leaves the source files in place, which the later calls rely on since
        // they zip a and b again.
        ZipUtils.zip(new File[] {a, b}, new File(folder.getRoot(), "ab.zip"), ZipEntry.DEFLATED, 9, false);
        assertEquals(Arrays.asList("a.txt", "b.txt"), entries(new File(folder.getRoot(), "ab.zip")));
        File stored = new File(folder.getRoot(), "stored.zip");
        // STORED entries are kept uncompressed and the level is passed as -1; the content check
        // confirms the bytes are unchanged.
        ZipUtils.zip(new File[] {a, b}, stored, ZipEntry.STORED, -1, false);
        try (ZipFile zip = new ZipFile(stored)) {
            assertEquals(ZipEntry.STORED, zip.getEntry("a.txt").getMethod());
            assertArrayEquals("b.txt".getBytes(), FileCopyUtils.copyToByteArray(zip.getInputStream(zip.getEntry("b.txt"))));
        }
        // The true flag moves the sources: a and b are gone afterwards, and their content is found
        // only in the archive.
        ZipUtils.zip(new File[] {a, b}, new File(folder.getRoot(), "moved.zip").getPath(), true);
        assertFalse(a.exists() || b.exists());
        try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "moved.zip"))) {
            assertArrayEquals("b.txt".getBytes(), FileCopyUtils.copyToByteArray(zip.getInputStream(zip.getEntry("b.txt"))));
        }
    }

    /**
     * Returns the entry names in the order the ZipFile lists them.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void findFilesMatchesWholeNames() throws Exception {
        file(folder.getRoot(), "jen-1.pdf", 0);
        file(folder.getRoot(), "xjen-1.pdf", 0);
        // The pattern has to match the whole file name, so "xjen-1.pdf", which only contains a
        // match, is not returned.
        File[] found = FileUtils.findFiles(folder.getRoot().getPath(), "jen-\\d\\.pdf");
        assertEquals(1, found.length);
        assertEquals("jen-1.pdf", found[0].getName());
    }
}
