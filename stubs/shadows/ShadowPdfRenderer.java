package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's own PDF renderer, android.graphics.pdf.PdfRenderer, whose native side
 * Robolectric lacks. A Robolectric shadow (registered in robolectric.properties for the start and
 * the tests) that hands the real work to Apache PDFBox: the page count and page sizes are read from
 * the file, and the page is drawn into the Bitmap. Only what PdfViewerActivity calls is here.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer pdfRenderer;
    /** As on the phone, one page may be open at a time, and a closed renderer opens none. */
    private PdfRenderer.Page currentPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays the caller's: it is read by position and no stream over it is closed.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
        document = Loader.loadPDF(bytes.array());
        pdfRenderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (closed) throw new IllegalStateException("Already closed");
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        // No range check is made on index here, unlike Android, which throws
        // IllegalArgumentException for an index outside the page count.
        return currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        // A second close, or a close while a page is still open, passes here, unlike Android,
        // which throws IllegalStateException.
        closed = true;
        document.close();
    }

    @Implementation
    protected void finalize() { }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private int width, height;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            renderer = Shadow.extract(outer);
            this.index = index;
            PDPage page = renderer.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = Math.round(turned ? box.getHeight() : box.getWidth());
            height = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** The page is stretched over the whole bitmap and drawn over what it holds. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
                throws IOException {
            // destClip, transform and renderMode are ignored here, unlike Android, which applies
            // the clip and transform and throws IllegalArgumentException for a mode other than
            // display or print.
            int w = destination.getWidth(), h = destination.getHeight();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D g = image.createGraphics();
            renderer.pdfRenderer.renderPageToGraphics(index, g, (float) w / width, (float) h / height);
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            renderer.currentPage = null;
        }
    }
}
