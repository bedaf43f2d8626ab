package it.galrivex.commons.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

/**
 * {@link it.galrivex.commons.jasperreports.JasperReportDestination
 * JasperReportDestination} that shows rendered JasperReport using the Jasper
 * viewer (i.e.: <em>JasperViewer</em>).
 */
public class ViewerReportDestination implements JasperReportDestination {

    public void handleReport(String reportName, JasperPrint print,
            Map<String, Object> model) {
        // The print is shown directly in the viewer; the report name and model are not used.
        // Closing the viewer closes only its window, not the whole program.
        JasperViewer.viewReport(print, false);
    }

    public boolean isCritical() {
        // Not critical: failures here are not meant to stop handling by other destinations.
        return false;
    }

    @Override
    public String toString() {
        return "ViewerReportDestination{}";
    }
}
