/*
 * Robolectric tests of the form filler. Each test writes a schema file into the app's files dir,
 * starts FormFillerActivity on its file URI and reads back what it built inside formContainer. The
 * helpers unwrap each row to its first child, collect EditText hints as the field labels, find the
 * signature pad and draw one stroke. They also press Save and parse the completed file that the
 * toast names. The tests cover building from a schema or the ten-field default form, the pad,
 * saving to the cache dir and sharing through the FileProvider.
 */
package com.quatetix.pwd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FormFillerActivityTest {

    /**
     * A valid schema: a section header, two labelled fields, an empty entry and a signature. The
     * tests expect the empty entry to appear as a field hinted "Field 4", its one-based place in
     * the list, so they depend on this exact order.
     */
    private static final String SCHEMA = "{\"magic\":\"QUATETIX-SDF-SCHEMA\",\"schema\":["
            + "{\"type\":\"section\",\"label\":\"Applicant\"},{\"type\":\"text\",\"label\":\"Name\"},"
            + "{\"type\":\"textarea\",\"label\":\"Notes\"},{},{\"type\":\"signature\"}]}";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // FileProvider caches its roots statically; each test has a new data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Starts the form filler on a file, as MainActivity routes an ".sdf" file. */
    private FormFillerActivity open(String name, String content) throws Exception {
        // The name given here becomes the activity's title and the fileName written into the saved
        // form.
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // setup() runs create, start and resume, so the form views exist when this returns.
        return Robolectric.buildActivity(FormFillerActivity.class,
                new Intent(app, FormFillerActivity.class).setData(Uri.fromFile(f))).setup().get();
    }

    /**
     * Each direct child of formContainer is one row. A ViewGroup row with children stands for its
     * first child, so a wrapper such as the pad's border yields the widget inside it.
     */
    private static List<View> views(FormFillerActivity a) {
        ViewGroup form = a.findViewById(R.id.formContainer);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            views.add(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : v);
        }
        return views;
    }

    private static List<String> hints(FormFillerActivity a) {
        List<String> hints = new ArrayList<>();
        // Only EditTexts count, so text and textarea fields both appear, while the section header
        // and the pad do not.
        for (View v : views(a)) if (v instanceof EditText) hints.add(((EditText) v).getHint().toString());
        return hints;
    }

    private static SignatureView pad(FormFillerActivity a) {
        for (View v : views(a)) if (v instanceof SignatureView) return (SignatureView) v;
        // Throwing fails the test, so a bare call to pad(a) asserts that a pad was built.
        throw new AssertionError("no signature pad");
    }

    /**
     * Down at (10,10), a move to (80,60), then up, 10 ms apart. The move is what sets the pad's
     * signed flag.
     */
    private static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /**
     * Presses Save, takes the file name from the toast and parses that file from the cache dir.
     */
    private static JSONObject saved(FormFillerActivity a) throws Exception {
        a.findViewById(R.id.btnSave).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast's text is the failure message; the name must be form_completed_ followed by
        // eight digits, an underscore, six digits and .sdf.
        assertTrue(toast, toast.matches("Saved: form_completed_\\d{8}_\\d{6}\\.sdf"));
        // Drops the "Saved: " prefix to leave the bare file name.
        File f = new File(a.getCacheDir(), toast.substring("Saved: ".length()));
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void schemaBuildsItsFieldsElseTheDefaultForm() throws Exception {
        FormFillerActivity a = open("form.sdf", SCHEMA);
        assertEquals("form.sdf", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        List<View> views = views(a);
        assertEquals("Applicant", ((TextView) views.get(0)).getText().toString());
        // The signature entry gives no hint, so only three labels are expected.
        assertEquals(Arrays.asList("Name", "Notes", "Field 4"), hints(a));
        pad(a);
        // A ".sdf.json" name is read as a schema just as ".sdf" is.
        assertEquals(Arrays.asList("Name", "Notes", "Field 4"), hints(open("form.sdf.json", SCHEMA)));

        // The three bad inputs are a wrong magic, an object with no schema, and truncated JSON.
        // Each falls back to the default form, which has ten fields starting with "Full Name".
        for (String bad : new String[]{SCHEMA.replace("QUATETIX", "OTHER"),
                "{\"magic\":\"QUATETIX\"}", "{\"magic\":\"QUATETIX\",\"schema\":["}) {
            List<String> fields = hints(open("bad.sdf", bad));
            assertEquals(10, fields.size());
            assertEquals("Full Name", fields.get(0));
        }
    }

    @Test
    public void signaturePadDrawsAndClears() throws Exception {
        FormFillerActivity a = open("form.sdf", SCHEMA);
        SignatureView pad = pad(a);
        // The pad sits inside its grey border.
        View box = pad;
        while (box.getParent() != a.findViewById(R.id.formContainer)) box = (View) box.getParent();
        // The row that directly holds the pad carries a solid grey ColorDrawable background.
        assertEquals(Color.parseColor("#CCCCCC"), ((ColorDrawable) box.getBackground()).getColor());
        assertFalse(pad.hasSignature());
        stroke(pad);
        assertTrue(pad.hasSignature());
        a.findViewById(R.id.btnClearSig).performClick();
        assertFalse(pad.hasSignature());
    }

    @Test
    public void saveWritesTheCompletedFormToTheCache() throws Exception {
        FormFillerActivity a = open("form.sdf", SCHEMA);
        ((EditText) views(a).get(3)).setText("  Ann Lee ");
        stroke(pad(a));

        // The typed name in views index 3 has spaces around it, which must not reach the saved
        // value.
        JSONObject done = saved(a);
        assertEquals("QUATETIX-SDF-COMPLETED", done.getString("magic"));
        assertEquals("form.sdf", done.getString("fileName"));
        assertTrue(done.getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONArray answers = done.getJSONArray("answers");
        // Three answers, one per input field: the section header and the signature are not
        // answers.
        assertEquals(3, answers.length());
        assertEquals("Name", answers.getJSONObject(0).getString("label"));
        assertEquals("Ann Lee", answers.getJSONObject(0).getString("value"));
        assertEquals("Field 4", answers.getJSONObject(2).getString("label"));
        byte[] png = Base64.decode(done.getString("signatureBase64"), Base64.DEFAULT);
        // A decoded PNG begins with the bytes 0x89, 'P', 'N', 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        a.findViewById(R.id.btnClearSig).performClick();
        // After clearing, the key is left out entirely rather than saved empty.
        assertFalse(saved(a).has("signatureBase64"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup rows = home.findViewById(R.id.rvFiles);
        // The RecyclerView only creates its row views once it is laid out; a newly saved form is
        // then expected as the first row.
        rows.layout(0, 0, 480, 800);
        TextView first = rows.getChildAt(0).findViewById(R.id.tvFileName);
        assertTrue(first.getText().toString().startsWith("form_completed_"));
    }

    @Test
    public void shareSendsTheSavedFormThroughTheFileProvider() throws Exception {
        FormFillerActivity a = open("form.sdf", SCHEMA);
        // Share saves first, so exactly one completed file must now be in the cache dir.
        a.findViewById(R.id.btnShare).performClick();

        File[] written = a.getCacheDir().listFiles((d, n) -> n.startsWith("form_completed_"));
        assertEquals(1, written.length);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share: " + written[0].getName(), shadowOf(d).getTitle().toString());
        ListView list = d.getListView();
        // List item index 4 puts the shared URI on the clipboard, which is how the test gets hold
        // of that URI.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        Uri uri = Uri.parse(cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("content", uri.getScheme());
        assertEquals("com.quatetix.pwd.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + written[0].getName()));
        // Reading through the content resolver returns the saved file's bytes, so the provider URI
        // maps to that cache file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(written[0].toPath()), in.readAllBytes());
        }
    }
}
