/*
 * Robolectric tests of the home screen. Files are planted with chosen modification times in the
 * external files dir, or the internal one when there is none, and in the cache dir. The
 * RecyclerView is then measured and laid out so its rows exist and can be read. The tests check
 * newest-first order, which names are listed, row text and badge colors, and reloading on return
 * and on a permission answer. They also check how picked, tapped and VIEW-intent files are routed
 * to the PDF viewer or the form filler by name.
 */
package com.quatetix.pwd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Chosen in setUp; getExternalFilesDir can return null, and then the internal files dir is
     * used.
     */
    private File filesDir;

    @Before
    public void setUp() {
        filesDir = app.getExternalFilesDir(null);
        if (filesDir == null) filesDir = app.getFilesDir();
        // FileProvider caches its roots statically; each test has a new data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static File put(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        // 1536 bytes, so a row's size reads 1536 / 1024 = "1.5 KB".
        Files.write(f.toPath(), new byte[1536]);
        // The modification time is what orders the rows.
        f.setLastModified(modified);
        return f;
    }

    private static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rvFiles);
        // Rows are only created after measure and layout; a height of 2000 leaves room for every
        // row these tests plant.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rows(a)) names.add(((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        return names;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next start in
     * order.
     */
    private static void assertStarted(Activity from, Class<?> screen, Uri uri) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
    }

    @Test
    public void launcherOpensHomeWithFilesNewestFirst() throws Exception {
        // 1.6e12 ms is older than 1.7e12 ms, so new.sdf is expected first.
        put(filesDir, "old.pdf", 1_600_000_000_000L);
        put(filesDir, "new.sdf", 1_700_000_000_000L);
        // The manifest's launcher entry must be MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(Color.parseColor("#CC0000"), a.getWindow().getStatusBarColor());
        assertEquals(Arrays.asList("new.sdf", "old.pdf"), names(a));
        // tvEmpty is hidden once there are rows.
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void recentListShowsAppAndCacheFilesInAnyCaseAndReloads() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // With nothing planted, the empty label shows and there are no rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
        assertTrue(names(a).isEmpty());

        long t = 1_700_000_000_000L;
        // An upper-case ".PDF" is listed, while ".txt" and ".json" files are not.
        put(filesDir, "X.PDF", t);
        put(filesDir, "notes.txt", t);
        // A completed form in the cache dir is listed next to the files-dir entries.
        put(app.getCacheDir(), "done.sdf", t);
        put(app.getCacheDir(), "render.json", t);
        // btnRecent reloads the list from disk, picking up the files planted after the activity
        // started.
        a.findViewById(R.id.btnRecent).performClick();

        // All four files share one time; the expected order is X.PDF then done.sdf.
        assertEquals(Arrays.asList("X.PDF", "done.sdf"), names(a));
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
        View pdf = rows(a).get(0), sdf = rows(a).get(1);
        // Formats the date with the same pattern and default locale as the row, so the test holds
        // in any locale.
        String date = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date(t));
        // The date, two spaces, a bullet, two spaces, then the size.
        assertEquals(date + "  •  1.5 KB", text(pdf, R.id.tvFileMeta));
        assertEquals("PDF", text(pdf, R.id.tvFileType));
        assertEquals("SDF", text(sdf, R.id.tvFileType));
        // The SDF badge has a solid blue background.
        assertEquals(Color.parseColor("#1565C0"),
                ((ColorDrawable) sdf.findViewById(R.id.tvFileType).getBackground()).getColor());

        // Coming back to the screen reloads it.
        c.pause().stop();
        // One second newer than the rest, so it must come first after the reload.
        put(filesDir, "later.sdf", t + 1000);
        // Returning to the screen runs restart, start and resume, which is expected to reload the
        // list.
        c.restart().start().resume();
        assertEquals(Arrays.asList("later.sdf", "X.PDF", "done.sdf"), names(a));
    }

    @Test
    public void openFileAsksThePickerAndRoutesItsAnswerByName() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnOpenFile).performClick();
        // The picker is started for a result, so its intent is read from the for-result queue.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker must offer exactly these three MIME types, in this order.
        assertArrayEquals(new String[]{"application/pdf", "application/octet-stream", "application/sdf"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // "Form.SDF" checks that the extension test ignores case.
        for (String name : new String[]{"Form.SDF", "doc.pdf"}) {
            // A content URI from the FileProvider, so routing has to work when the name comes from
            // a content URI rather than a plain path.
            Uri picked = FileProvider.getUriForFile(a, "com.quatetix.pwd.provider", put(a.getCacheDir(), name, 0));
            // Feeds the picked URI back as if the picker had returned it.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            assertStarted(a, name.equals("doc.pdf") ? PdfViewerActivity.class : FormFillerActivity.class, picked);
        }
    }

    @Test
    public void tappingARowOpensThatRowsFile() throws Exception {
        put(filesDir, "a.pdf", 1_700_000_000_000L);
        File form = put(filesDir, "b.sdf", 1_600_000_000_000L);
        File jsonForm = put(filesDir, "c.sdf.json", 1_500_000_000_000L);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Rows are newest first, so index 1 is b.sdf and index 2 is c.sdf.json.
        rows(a).get(1).performClick();
        assertStarted(a, FormFillerActivity.class, Uri.fromFile(form));
        rows(a).get(2).performClick();
        // A ".sdf.json" file also goes to the form filler.
        assertStarted(a, FormFillerActivity.class, Uri.fromFile(jsonForm));
    }

    @Test
    public void viewIntentsAtLaunchAndWhileRunningAreRouted() {
        Uri pdf = Uri.fromFile(new File(filesDir, "in.pdf"));
        Uri sdf = Uri.fromFile(new File(filesDir, "in.sdf"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, pdf)).setup();
        assertStarted(c.get(), PdfViewerActivity.class, pdf);

        // A VIEW intent delivered to the running activity through newIntent is routed the same
        // way.
        c.newIntent(new Intent(Intent.ACTION_VIEW, sdf));
        assertStarted(c.get(), FormFillerActivity.class, sdf);
    }

    @Test
    public void helpShowsItsDialog() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnHelp).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals("QUATETIX PWD — Help", shadowOf(help).getTitle().toString());
    }

    @Test
    public void storagePermissionIsNotAskedFromAndroid11AndItsAnswerReloads() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At the SDK level these tests run with, no storage permission is requested.
        assertNull(shadowOf(a).getLastRequestedPermission());

        put(filesDir, "granted.pdf", 0);
        // Request code 1002 with empty arrays still reloads the list, showing the file planted
        // after start.
        a.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertEquals(Arrays.asList("granted.pdf"), names(a));
    }
}
