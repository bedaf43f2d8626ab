/*
 * Finds mail attachments by merging a directory template and a file-name filter template with the
 * model, then asking FileUtils for the matching files in that directory.
 */
package it.galrivex.commons.mail;

import it.galrivex.commons.templates.TemplateProcessor;
import it.galrivex.commons.util.FileUtils;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

public class DirectoryFilterAttachmentResolver extends TemplateProcessor implements AttachmentResolver {
	private String filenameFilter;
	private String attachmentDirectory;

	public File[] resolveAttachments(Map<String, Object> model) {
		// Both settings are templates, so one bean can pick different directories or name patterns
		// for each mail.
		String mergedFilter = merge(filenameFilter, model);
		String mergedDirectory = merge(attachmentDirectory, model);
		return FileUtils.findFiles(mergedDirectory, mergedFilter);
	}

	public void setFilenameFilter(String filenameFilter) {
		this.filenameFilter = filenameFilter;
	}

	@Required
	public void setAttachmentDirectory(String attachmentDirectory) {
		this.attachmentDirectory = attachmentDirectory;
	}
}
