/*
 * Shows a PDF one page at a time as a bitmap in an image view, with pinch zoom and previous/next
 * paging, and hands the same URI on to the form filler or the share dialog. loadPdf opens the URI
 * on a background thread and starts at page 0 only once a PdfRenderer exists; until then goToPage
 * returns at once. Each page render runs on its own thread, locked on the renderer, and posts the
 * bitmap, page label and button states back to the UI thread. onDestroy releases the renderer and
 * then its file descriptor, taking the same lock.
 */
package com.quatetix.pwd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PdfViewerActivity extends Activity {

    private ImageView ivPage;
    private TextView tvTitle, tvPage;
    private ProgressBar progressBar;
    private Button btnPrev, btnNext;

    private Uri fileUri;
    private String fileName = "Document";

    private PdfRenderer renderer;
    private ParcelFileDescriptor pfd;
    private int currentPage = 0;
    /**
     * Current zoom, applied as view scale, kept between 0.5 and 5.0, and reset to 1 after each
     * page is shown.
     */
    private float scaleFactor = 1f;

    private ScaleGestureDetector scaleDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        getWindow().setStatusBarColor(Color.parseColor("#CC0000"));

        ivPage = findViewById(R.id.ivPage);
        tvTitle = findViewById(R.id.tvTitle);
        tvPage = findViewById(R.id.tvPage);
        progressBar = findViewById(R.id.progressBar);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnFill).setOnClickListener(v -> openFormFiller());
        findViewById(R.id.btnShare).setOnClickListener(v -> sharePdf());
        btnPrev.setOnClickListener(v -> goToPage(currentPage - 1));
        btnNext.setOnClickListener(v -> goToPage(currentPage + 1));

        // Pinch to zoom
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Multiplies in the gesture's step factor and clamps it: at 4.0 a step of 1.5
                // gives 6.0, which is capped at 5.0; at 0.6 a step of 0.5 gives 0.3, raised to
                // 0.5.
                scaleFactor = Math.max(0.5f, Math.min(scaleFactor * d.getScaleFactor(), 5.0f));
                ivPage.setScaleX(scaleFactor);
                ivPage.setScaleY(scaleFactor);
                return true;
            }
        });
        // Returning true consumes every touch on the page image, so the rest of each gesture keeps
        // reaching the detector.
        ivPage.setOnTouchListener((v, e) -> { scaleDetector.onTouchEvent(e); return true; });

        fileUri = getIntent().getData();
        // A fileName extra from the caller wins; otherwise the name is looked up from the URI, and
        // "Document.pdf" is the last fallback.
        fileName = getIntent().getStringExtra("fileName");
        if (fileName == null && fileUri != null) {
            fileName = UriHelper.getFileName(this, fileUri);
        }
        if (fileName == null) fileName = "Document.pdf";
        tvTitle.setText(fileName);

        loadPdf();
    }

    private void loadPdf() {
        progressBar.setVisibility(View.VISIBLE);
        // Opening and parsing the document run off the UI thread; every view update is posted back
        // through runOnUiThread.
        new Thread(() -> {
            try {
                pfd = getContentResolver().openFileDescriptor(fileUri, "r");
                if (pfd == null) {
                    // Try reading as stream and copying to cache
                    File tmp = new File(getCacheDir(), "render_tmp.pdf");
                    try (InputStream is = getContentResolver().openInputStream(fileUri);
                         FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                    // The stream copy goes to one fixed cache file name, so each fallback load
                    // overwrites the previous copy.
                    pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
                }

                // The constructor throws if the content is not a readable PDF, and the catch below
                // reports that.
                renderer = new PdfRenderer(pfd);

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    goToPage(0);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // The exception message is shown as is; a null message gives "Cannot open PDF:
                    // null".
                    Toast.makeText(this, "Cannot open PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void goToPage(int page) {
        // Calls before loading has finished, or page numbers outside 0 to total-1, are ignored, so
        // Prev on the first page and Next on the last do nothing.
        if (renderer == null) return;
        int total = renderer.getPageCount();
        if (page < 0 || page >= total) return;
        // Stored before rendering starts, so the Prev/Next handlers compute their target from the
        // requested page even while it is still rendering.
        currentPage = page;

        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // PdfRenderer allows only one open page at a time and is not thread-safe, so page
            // threads take turns on it. try-with-resources closes the page once rendering finishes.
            synchronized (renderer) {
                try (PdfRenderer.Page pdfPage = renderer.openPage(currentPage)) {
                    // Render width is twice the page width, but at least 1080 pixels, and height
                    // keeps the aspect ratio: a 612 x 792 page gives 1224 x 1584, a 300 x 400 page
                    // gives 1080 x 1440.
                    int width = Math.max(pdfPage.getWidth() * 2, 1080);
                    int height = (int) ((float) pdfPage.getHeight() / pdfPage.getWidth() * width);
                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Filling with white first gives the page a paper background, so blank areas
                    // do not stay transparent.
                    bmp.eraseColor(Color.WHITE);
                    // A null clip and a null transform scale the whole page to fill the bitmap.
                    pdfPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    runOnUiThread(() -> {
                        ivPage.setImageBitmap(bmp);
                        tvPage.setText("Page " + (currentPage + 1) + " of " + total);
                        btnPrev.setEnabled(currentPage > 0);
                        btnNext.setEnabled(currentPage < total - 1);
                        progressBar.setVisibility(View.GONE);
                        // Each newly shown page starts at 1x zoom, whatever the zoom was on the
                        // previous one.
                        scaleFactor = 1f;
                        ivPage.setScaleX(1f); ivPage.setScaleY(1f);
                    });
                } catch (Exception e) {
                    // A render failure only hides the spinner; the previous image, label and
                    // button states stay as they were.
                    runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    private void openFormFiller() {
        // Passes the resolved display name as the fileName extra along with the URI.
        Intent i = new Intent(this, FormFillerActivity.class);
        i.setData(fileUri);
        i.putExtra("fileName", fileName);
        startActivity(i);
    }

    private void sharePdf() {
        // The original URI is shared, not the rendered bitmap.
        ShareHelper.sharePdf(this, fileUri, fileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer is closed before its descriptor, once no page thread is rendering. Each
        // close is guarded separately, so one failure doesn't skip the other.
        try { if (renderer != null) synchronized (renderer) { renderer.close(); } } catch (Exception ignored) {}
        // pfd is still null when loading failed before a descriptor was opened.
        try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
    }
}
