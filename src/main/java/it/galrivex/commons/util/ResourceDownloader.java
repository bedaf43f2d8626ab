package it.galrivex.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileTypeMap;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.ConfigurableMimeFileTypeMap;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * 
 * 
 *         Simple controller that allows the download of a static resource. It
 *         accepts a path prefix to be stripped, i.e. prefix that must be
 *         ignored when the file is searched in the directory.
 * 
 *         The class is quite generic and it can be used by any service that
 *         wants to allow static resources to be downloaded.
 */
public class ResourceDownloader extends AbstractController {

	protected final Logger log = Logger.getLogger(getClass());

	// ignore this prefix from path-info when searching file
	private String prefixToStrip;
	// directory containing static files
	private String directory;

	private FileTypeMap fileTypeMap = new ConfigurableMimeFileTypeMap();

	/**
	 * Opens the file and copies it to the output stream,
	 * together with its content type.
	 *
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ServletOutputStream outputStream = response.getOutputStream();
		String pathInfo = request.getPathInfo();

		if (log.isDebugEnabled()) {
			log.debug("received request for resource on path '" + pathInfo
					+ "'");
		}

		if (prefixToStrip != null) {

			// With a prefix configured, a request without path info fails here on null.
			if (!pathInfo.startsWith(prefixToStrip)) {

				throw new RuntimeException(
						"error while processing path info: string does not start with expected prefix '"
								+ prefixToStrip + "'");
			}

			// For prefix "/files" and path "/files/a.pdf" the lookup uses "/a.pdf".
			pathInfo = pathInfo.substring(prefixToStrip.length());
		}

		Resource resource = retrieveResource(pathInfo);

		if (resource == null) {

			log.warn("resource not found: '" + pathInfo + "'");
			// A missing file and a path outside the directory both answer 404, so the caller
			// cannot tell them apart.
			response.sendError(404, "file not found: '" + pathInfo + "'");
			return null;
		}

		String contentType = retrieveContentType(resource);

		// When the type map has no match the content type is left to the container.
		if (contentType != null) {

			if (log.isTraceEnabled()) {
				log.trace("setting content type: '" + contentType + "'");
			}

			response.setContentType(contentType);
		}

		InputStream inputStream = resource.getInputStream();
		// The whole resource is streamed into the response body.
		FileCopyUtils.copy(inputStream, outputStream);

		return null;
	}

	protected String retrieveContentType(Resource resource) {

		return fileTypeMap.getContentType(resource.getFilename());
	}

	protected Resource retrieveResource(String filePart) {

		// Decoding happens before the containment check, so encoded ".." segments are checked
		// after decoding.
		String decodedFilePart = HTMLUtils.urlDecode(filePart);

		File file = new File(directory, decodedFilePart);

		if (!file.exists() || !isInsideDirectory(file)) {
			return null;
		}

		Resource resource = new FileSystemResource(file);

		if (log.isTraceEnabled()) {
			log.trace("returning resource: " + resource);
		}

		return resource;
	}

	// rejects paths that escape the configured directory (e.g. via "..")
	private boolean isInsideDirectory(File file) {

		// With no directory configured, paths are resolved against the working directory with no
		// containment check.
		if (directory == null) {
			return true;
		}

		try {
			// The trailing separator keeps a sibling such as "/data2" from passing as inside
			// "/data".
			String base = new File(directory).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// Paths that cannot be made canonical are treated as outside.
			return false;
		}
	}

	public void setPrefixToStrip(String prefixToStrip) {
		this.prefixToStrip = prefixToStrip;
	}

	/**
	 * @param directory
	 *            the directory to set
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @param fileTypeMap
	 *            the fileTypeMap to set
	 */
	public void setFileTypeMap(FileTypeMap fileTypeMap) {
		this.fileTypeMap = fileTypeMap;
	}
}
