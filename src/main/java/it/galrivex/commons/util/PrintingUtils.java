package it.galrivex.commons.util;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.log4j.Logger;
import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;

/**
 * utility class for printing tasks
 * 
 *
 */
public class PrintingUtils {
	

	private static final Logger log = Logger.getLogger(PrintingUtils.class);

	private PrintingUtils() {

	}

	/**
	 * returns a printer service by using its name
	 * 
	 * @param printerName
	 * @return null if no printer found
	 */
	public static PrintService findPrintServiceByName(String printerName) {

		// The attribute carries no locale, so the name is compared as given.
		PrinterName printerNameAttr = new PrinterName(printerName, null);

		HashAttributeSet aset = new HashAttributeSet();
		aset.add(printerNameAttr);

		PrintService[] pservices = PrintServiceLookup.lookupPrintServices(null,
				aset);

		// Only the first matching service is used when several share the name.
		if (pservices.length > 0) {
			return pservices[0];
		}

		return null;
	}

	public static Pageable getPageable(byte[] pdfFile, PageFormat pf)
			throws PdfException {

		PdfDecoder decodePdf = new PdfDecoder(true);

		// The whole PDF is decoded from memory; the decoder itself is returned as the Pageable.
		decodePdf.openPdfArray(pdfFile);
		decodePdf.setPrintAutoRotateAndCenter(true);
		decodePdf.setPageFormat(pf);
		// Pages are 1-based, so a three-page file prints pages 1 to 3.
		decodePdf.setPagePrintRange(1, decodePdf.getPageCount());

		return decodePdf;
	}

	/**
	 * prints a PDF contained inside a stream to printer with given name
	 * 
	 * @param pdfStream
	 *            to be printed
	 * @param printerName
	 *            the name of the printer
	 * @throws PrinterException
	 *             when printer cannot be reached
	 * @throws PdfException
	 *             when problems occurred while decoding PDF
	 */
	public static void printPDF(byte[] pdfStream, String printerName)
			throws PrinterException, PdfException {

		PrinterJob printJob = PrinterJob.getPrinterJob();

		PageFormat pageFormat = printJob.defaultPage();

		// A4 size in points
		Paper paper = new Paper();

		// The paper is 595 by 842 points, with the imageable area covering the whole sheet and no
		// margins.
		paper.setSize(595, 842);
		paper.setImageableArea(0, 0, 595, 842);
		pageFormat.setPaper(paper);

		printJob.setCopies(1);

		// The PDF is decoded before the printer is looked up, so a bad PDF fails with PdfException
		// even when the printer name is unknown.
		printJob.setPageable(getPageable(pdfStream, pageFormat));

		PrintService printService = findPrintServiceByName(printerName);

		if (printService != null) {

			if (log.isDebugEnabled()) {
				log.debug("printing job on printer with name '" + printerName
						+ "' ");
			}

			printJob.setPrintService(printService);
			printJob.print();

		} else {
			// An unknown printer name ends in an unchecked exception, not PrinterException.
			throw new IllegalArgumentException(
					"no printer found for printer name '" + printerName + "' ");
		}

	}

}
