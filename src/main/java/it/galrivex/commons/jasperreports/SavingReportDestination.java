package it.galrivex.commons.jasperreports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.FileCopyUtils;

/**
 * {@link it.galrivex.commons.jasperreports.JasperReportDestination
 * JasperReportDestination} saving reports to files.
 */
public class SavingReportDestination extends AbstractReportDestinationSupport {

    private String outputDir;

    @Override
    protected void handleRenderedReport(String reportName, byte[] renderedReport,
            String contentType, Map<String, Object> model) {
        String fileName = getFileName(reportName, contentType, model);
        // output dir may contain expressions merged against the model
        String mergedDir = merge(outputDir,model);
        File outputFile = new File(mergedDir, fileName);

        // ensure directory existence
        File directory = outputFile.getParentFile();
        // The parent of the output file is created when missing; a failed mkdirs ends handling
        // before any write is tried.
        ensureDirectoryExists(directory);

        try {
            if (log.isDebugEnabled()) {
                log.debug("saving report '" + reportName 
                        + "' to file '" + outputFile + "' in dir '" + mergedDir + "'");
            }
            FileCopyUtils.copy(renderedReport, outputFile);
        } catch (FileNotFoundException e) {
            // The cause is not attached here; only the directory and file name reach the message.
            throw new RuntimeException("either the directory '" + mergedDir
                        + "' could not be found or the file '" + fileName + "'was in use");
        } catch (IOException e) {
            throw new RuntimeException("unexpected exception while saving report on file '"
                    + fileName + "'", e);
        }
    }

    private void ensureDirectoryExists(File directory ) {
        // Checking exists first avoids treating an already present directory as a failure, since
        // mkdirs returns false when nothing was created, as when another report created it
        // meanwhile.
        if(!directory.exists()){
            boolean created = directory.mkdirs();
            if(!created && !directory.isDirectory()){
                throw new RuntimeException("couldn't ensure existence for directory '"
                        + directory + "'");
            }
        }
    }

    /**
     * Sets the output directory for reports (can contain ${} expressions, i.e.
     * <em>/tmp/reports/${my_custom_dir}</em>).
     * @param outputDir
     */
    @Required
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public String toString() {
        return "SavingReportDestination{" +
                "outputDir='" + outputDir + '\'' +
                '}';
    }
}
