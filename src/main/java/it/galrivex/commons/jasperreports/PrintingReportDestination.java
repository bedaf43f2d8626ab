package it.galrivex.commons.jasperreports;

import it.galrivex.commons.util.PrintingUtils;

import java.util.Map;

import org.springframework.beans.factory.BeanInitializationException;

/**
 * Printing destination for rendered reports.
 */
public class PrintingReportDestination extends AbstractReportDestinationSupport {

    private String printerName;

    public static final String PRINTER_NAME_PARAM = "PRINTER_NAME";

    @Override
    protected void handleRenderedReport(String reportName, byte[] renderedReport,
            String contentType, Map<String, Object> model) {

        // An explicit PRINTER_NAME entry in the model wins; the configured pattern is merged only
        // when that entry is absent, so a non-String value there fails with a ClassCastException.
        String directPrinterName = (String) model.get(PRINTER_NAME_PARAM);
        if (directPrinterName == null) {
            directPrinterName = merge(printerName, model);
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("printing pdf for report '" + reportName
                        + "' through printer '" + directPrinterName + "' ");
            }
            // Any failure from the print call is rethrown unchecked with the printer name in the
            // message, so the cause is kept and the effective printer is visible.
            PrintingUtils.printPDF(renderedReport, directPrinterName);
            if (log.isDebugEnabled()) {
                log.debug("report '" + reportName + "' printed through printer '"
                        + directPrinterName + "'");
            }
        } catch (Exception e) {
            throw new RuntimeException("error while printing pdf document on printer '"
                    + directPrinterName + "': " + e.getMessage(), e);
        }
    }

    /**
     * Name of the printer on which reports will be printed.
     * <p>
     * Can also be a pattern: <code>${...}</code> expressions are merged against the model
     * at report handling time, producing the effective printer used to print the report.
     * A <code>PRINTER_NAME</code> entry in the model takes precedence over this value.
     * @param printerName
     */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    @Override
    protected void onAfterPropertiesSet() {
        // A renderer left unset defaults to PDF rendering, because the print call only accepts PDF
        // bytes.
        if (reportRenderer == null) {
            reportRenderer = new PDFReportRenderer();
        }
        // Any other renderer type is rejected at startup rather than failing later when printing.
        if (!(reportRenderer instanceof PDFReportRenderer)) {
            throw new BeanInitializationException(getClass().getName() + " only supports instances of "
                    + PDFReportRenderer.class.getName() + " as " + "renderers!");
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().append("PrintingReportDestination{").append("printerName='").append(printerName)
                .append('\'').append('}').toString();
    }
}
