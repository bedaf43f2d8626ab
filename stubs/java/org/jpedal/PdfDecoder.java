/*
 * STAND-IN for JPedal's PdfDecoder (no registry serves a JPedal whose PdfDecoder is a Pageable):
 * only the members PrintingUtils calls. Decoding and drawing are handed on to Apache PDFBox.
 */
package org.jpedal;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.jpedal.exception.PdfException;

public class PdfDecoder implements Pageable {

    private PDDocument document;
    private boolean autoRotateAndCenter;
    private PageFormat pageFormat = new PageFormat();
    private int firstPage = 1;
    private int lastPage;

    /**
     * @param render ignored: this stand-in always renders.
     */
    public PdfDecoder(boolean render) {
    }

    public void openPdfArray(byte[] pdf) throws PdfException {
        try {
            document = PDDocument.load(pdf);
        } catch (IOException e) {
            throw new PdfException("cannot decode PDF: " + e.getMessage(), e);
        }
        lastPage = document.getNumberOfPages();
    }

    public void setPrintAutoRotateAndCenter(boolean autoRotateAndCenter) {
        this.autoRotateAndCenter = autoRotateAndCenter;
    }

    public void setPageFormat(PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    /** Pages are 1-based and both ends are included. */
    public void setPagePrintRange(int start, int end) {
        this.firstPage = start;
        this.lastPage = end;
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    public int getNumberOfPages() {
        return lastPage - firstPage + 1;
    }

    public PageFormat getPageFormat(int pageIndex) {
        return pageFormat;
    }

    public Printable getPrintable(final int pageIndex) {
        final PDFPrintable printable = new PDFPrintable(document,
                autoRotateAndCenter ? Scaling.SHRINK_TO_FIT : Scaling.ACTUAL_SIZE, false, 0, autoRotateAndCenter);
        return (graphics, format, index) -> printable.print(graphics, format, firstPage - 1 + pageIndex);
    }
}
