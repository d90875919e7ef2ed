/*
 * Robolectric tests of the PDF viewer on a file built with PDFBox: a red Letter page and a blank
 * A4 page. Loading and rendering happen off the main thread, so open and waitFor poll the main
 * looper until the spinner hides or an expected state appears. The tests cover paging, a render
 * that is overtaken by a later one, the toast for a file that is not a PDF, and Fill handing the
 * same URI to the form filler. They also cover the pinch-zoom limits and their reset on a page
 * change, and each share choice.
 */
package com.quatetix.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A Letter page filled red, then an A4 page. */
    private Uri twoPagePdf() throws Exception {
        // The file name is what the title and the share dialog are expected to show.
        File f = new File(app.getFilesDir(), "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Letter is 612 × 792 points; the rectangle below covers all of it.
            PDPage first = new PDPage(PDRectangle.LETTER);
            doc.addPage(first);
            try (PDPageContentStream s = new PDPageContentStream(doc, first)) {
                s.setNonStrokingColor(1f, 0f, 0f);
                s.addRect(0, 0, 612, 792);
                s.fill();
            }
            // A4 is 595 × 842 points, so its rendered height differs from page 1.
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(f);
        }
        return Uri.fromFile(f);
    }

    /** Starts the viewer as MainActivity does and waits for its loading thread. */
    private static PdfViewerActivity open(Uri uri) throws Exception {
        PdfViewerActivity a = Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class).setData(uri)).setup().get();
        // isShown turns false once the progress bar or one of its parents is hidden.
        waitFor(() -> !a.findViewById(R.id.progressBar).isShown());
        return a;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of a 5 ms sleep plus running the main looper's posted work, about 2.5 s
        // of sleeping. The final assert fails the test if the state never came.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPagesOneAtATime() throws Exception {
        PdfViewerActivity a = open(twoPagePdf());
        waitFor(() -> text(a, R.id.tvPage).equals("Page 1 of 2"));
        assertEquals("two.pdf", text(a, R.id.tvTitle));
        // On the first page Prev is disabled and Next is enabled.
        assertFalse(a.findViewById(R.id.btnPrev).isEnabled());
        assertTrue(a.findViewById(R.id.btnNext).isEnabled());
        Bitmap page = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivPage)).getDrawable()).getBitmap();
        // 612 × 792 points rendered at two pixels per point gives 1224 × 1584.
        assertEquals(1224, page.getWidth());
        assertEquals(1584, page.getHeight());
        // The centre pixel is opaque red from the filled rectangle.
        assertEquals(0xFFFF0000, page.getPixel(612, 792));

        a.findViewById(R.id.btnNext).performClick();
        waitFor(() -> text(a, R.id.tvPage).equals("Page 2 of 2"));
        assertTrue(a.findViewById(R.id.btnPrev).isEnabled());
        assertFalse(a.findViewById(R.id.btnNext).isEnabled());

        // Prev, then Next while page 1 is still rendering: page 2 is what stays.
        ImageView shown = a.findViewById(R.id.ivPage);
        // Kept so the wait below can tell a new render from the old bitmap.
        Bitmap before = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        a.findViewById(R.id.btnPrev).performClick();
        // Gives page 1's render a head start before Next asks for page 2 again.
        Thread.sleep(5);
        a.findViewById(R.id.btnNext).performClick();
        // Waits for a new bitmap whose height is 1684, which is 842 × 2, the A4 page. This shows
        // that page 2's render is the one that stays shown.
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != before
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == 1684);
        assertEquals("Page 2 of 2", text(a, R.id.tvPage));
    }

    @Test
    public void aFileThatIsNoPdfGivesTheToast() throws Exception {
        File f = new File(app.getFilesDir(), "fake.pdf");
        Files.write(f.toPath(), "not a pdf".getBytes());
        open(Uri.fromFile(f));
        // The toast starts with this prefix followed by the error text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open PDF: "));
    }

    @Test
    public void fillOpensTheFormFillerOnTheSameFile() throws Exception {
        Uri uri = twoPagePdf();
        PdfViewerActivity a = open(uri);
        a.findViewById(R.id.btnFill).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FormFillerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        // The file name is passed as the "fileName" extra alongside the URI.
        assertEquals("two.pdf", next.getStringExtra("fileName"));
    }

    /** Two fingers on a horizontal line, as far apart as span. */
    private static void pinch(View page, int action, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 2000 + (i == 0 ? -span : span) / 2;
            coords[i].y = 500;
        }
        // Precision 1 in x and y; pointer count 2 matches the arrays.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsBetweenHalfAndFiveTimesUntilThePageChanges() throws Exception {
        PdfViewerActivity a = open(twoPagePdf());
        View page = a.findViewById(R.id.ivPage);
        // ACTION_POINTER_DOWN for pointer index 1 starts the pinch at a span of 800.
        pinch(page, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 800);
        // Spans double each move up to 9600, twelve times the start, but the scale stops at 5.
        for (int span : new int[]{1200, 2400, 4800, 9600}) pinch(page, MotionEvent.ACTION_MOVE, span);
        assertEquals(5f, page.getScaleX(), 0.001f);
        // Shrinking spans push the scale down until it stops at 0.5.
        for (int span : new int[]{4800, 2400, 1200, 600, 300}) pinch(page, MotionEvent.ACTION_MOVE, span);
        assertEquals(0.5f, page.getScaleY(), 0.001f);

        a.findViewById(R.id.btnNext).performClick();
        // Changing page resets the scale to 1.
        waitFor(() -> page.getScaleX() == 1f);
    }

    /**
     * Opens the share dialog, checks its title, clicks the item at this index and returns the
     * intent that was started.
     */
    private static Intent share(Activity a, int item) {
        a.findViewById(R.id.btnShare).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share: two.pdf", shadowOf(d).getTitle().toString());
        ListView list = d.getListView();
        // performItemClick needs a row view, which the adapter builds here.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A chooser carries the real intent in EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsToTheChosenApp() throws Exception {
        Uri uri = twoPagePdf();
        PdfViewerActivity a = open(uri);

        // Item 0 is a chooser over a SEND intent of type application/pdf carrying the file URI as
        // the stream.
        Intent any = chosen(share(a, 0));
        assertEquals(Intent.ACTION_SEND, any.getAction());
        assertEquals("application/pdf", any.getType());
        assertEquals(uri, any.getParcelableExtra(Intent.EXTRA_STREAM));
        // Item 1 sends with the e-mail type message/rfc822.
        assertEquals("message/rfc822", chosen(share(a, 1)).getType());

        // Only installed apps take the intent: Telegram is, WhatsApp is not.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "Chooser");
        ComponentName telegram = new ComponentName("org.telegram.messenger", "Share");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        // Both filters need CATEGORY_DEFAULT to match implicit intents.
        for (IntentFilter f : new IntentFilter[]{choose, send}) f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(telegram);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(telegram, send);

        // Item 2 goes through the chooser with the same stream URI.
        assertEquals(uri, chosen(share(a, 2)).getParcelableExtra(Intent.EXTRA_STREAM));
        Intent tg = share(a, 3);
        // Item 3 targets the registered messaging package directly, without a chooser.
        assertEquals("org.telegram.messenger", tg.getPackage());
        assertEquals(uri, tg.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 4 starts nothing and puts the URI on the clipboard instead.
        share(a, 4);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uri.toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
