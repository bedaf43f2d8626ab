/*
 * STAND-IN for a printer (a device): a javax.print lookup service, registered in
 * META-INF/services, offering one print service named by the system property printer.name
 * (default "stand-in-printer"). Its print job draws each page of the Pageable it gets into a PNG
 * file in the folder named by printer.dir (default "printer-output").
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Serves both as the lookup and as the one print service it finds; a job paints each page of the
 * given Pageable on a white image of the page format's size and saves it as a PNG, rather than
 * sending it to a device.
 */
public class FilePrinter extends PrintServiceLookup implements PrintService {

    private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
    private static final AtomicInteger JOBS = new AtomicInteger();

    public String getName() {
        return System.getProperty("printer.name", "stand-in-printer");
    }

    private static File folder() {
        return new File(System.getProperty("printer.dir", "printer-output"));
    }

    // the lookup

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        boolean matches = (flavor == null || isDocFlavorSupported(flavor))
            && (attributes == null || attributes.get(PrinterName.class) == null
                || getName().equals(((PrinterName) attributes.get(PrinterName.class)).getValue()));
        return matches ? new PrintService[] {this} : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] {this};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }

    // the print service

    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            public PrintService getPrintService() {
                return FilePrinter.this;
            }

            public PrintJobAttributeSet getAttributes() {
                return null;
            }

            // Listeners are dropped here, so no job events reach them, unlike a javax.print job,
            // which notifies the listeners registered on it.
            public void addPrintJobListener(PrintJobListener listener) {
            }

            public void removePrintJobListener(PrintJobListener listener) {
            }

            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }

            // The request attributes are ignored, and the print data is cast to Pageable without a
            // check, so a Printable doc, a flavour this service lists, fails with a
            // ClassCastException rather than a PrintException.
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                try {
                    draw((Pageable) doc.getPrintData());
                } catch (IOException | PrinterException e) {
                    throw new PrintException(e);
                }
            }
        };
    }

    private static void draw(Pageable pageable) throws IOException, PrinterException {
        int job = JOBS.incrementAndGet();
        folder().mkdirs();
        int pages = pageable.getNumberOfPages();
        for (int i = 0; pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < pages; i++) {
            PageFormat format = pageable.getPageFormat(i);
            BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            int result = pageable.getPrintable(i).print(graphics, format, i);
            graphics.dispose();
            if (result == Printable.NO_SUCH_PAGE) {
                break;
            }
            ImageIO.write(image, "png", new File(folder(), "job" + job + "-" + System.currentTimeMillis() + "-page" + (i + 1) + ".png"));
        }
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return flavor.equals(FLAVORS[0]) || flavor.equals(FLAVORS[1]);
    }

    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
        attributes.add(new PrinterName(getName(), null));
        return attributes;
    }

    @SuppressWarnings("unchecked")
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return (T) getAttributes().get(category);
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public boolean isAttributeValueSupported(Attribute value, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    @Override
    public String toString() {
        return "stand-in printer '" + getName() + "' writing PNG pages into " + folder();
    }
}
