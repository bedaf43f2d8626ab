/*
 * Checks that ResourceDownloader serves files from one configured directory for request paths
 * starting with "/download". A "files" subfolder holds a PDF, while secret.txt sits one level
 * above it, outside the served directory. get() builds a mock GET request whose path info carries
 * the prefix and returns the filled response.
 */
package it.galrivex.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileCopyUtils;

public class ResourceDownloaderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ResourceDownloader downloader = new ResourceDownloader();

    @Before
    public void setUp() throws Exception {
        File files = folder.newFolder("files");
        FileCopyUtils.copy("%PDF-1.4".getBytes(), new File(files, "report one.pdf"));
        FileCopyUtils.copy("secret".getBytes(), folder.newFile("secret.txt"));
        downloader.setDirectory(files.getPath());
        // The prefix is removed from the path info before the remaining part is resolved against
        // the directory.
        downloader.setPrefixToStrip("/download");
    }

    private MockHttpServletResponse get(String pathInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/download" + pathInfo);
        // The downloader reads the path info, not the request URI, so it has to be set explicitly
        // on the mock request.
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        downloader.handleRequest(request, response);
        return response;
    }

    @Test
    public void servesAFileOfItsDirectoryWithItsContentType() throws Exception {
        // "%20" is decoded, so the request reaches "report one.pdf"; the content type is expected
        // to follow from the .pdf extension.
        MockHttpServletResponse response = get("/download/report%20one.pdf");
        assertEquals(200, response.getStatus());
        assertEquals("application/pdf", response.getContentType());
        assertEquals("%PDF-1.4", response.getContentAsString());
    }

    @Test
    public void missingFilesAndPathsLeavingTheDirectoryAreNotFound() throws Exception {
        assertEquals(404, get("/download/missing.pdf").getStatus());
        // Both the literal "../" and its percent-encoded form would point at secret.txt outside
        // the directory, and both are expected to give 404 rather than the file.
        assertEquals(404, get("/download/../secret.txt").getStatus());
        assertEquals(404, get("/download/%2e%2e/secret.txt").getStatus());
        try {
            get("/other/report%20one.pdf");
            fail("a path without the prefix was served");
        } catch (RuntimeException e) {
            assertEquals("error while processing path info: string does not start with expected prefix '/download'", e.getMessage());
        }
    }
}
