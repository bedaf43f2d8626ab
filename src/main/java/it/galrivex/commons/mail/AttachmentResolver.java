/*
 * Contract that maps a template model to the files to attach.
 */
package it.galrivex.commons.mail;

import java.io.File;
import java.util.Map;

public interface AttachmentResolver {
	File[] resolveAttachments(Map<String, Object> model);
}
