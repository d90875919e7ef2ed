/*
 * Builds a fillable form at run time and saves the answers as JSON. The layout comes from a
 * "schema" array in the file behind the intent's URI, or from a fixed default when that file can't
 * be read or checked. Every builder appends views to formContainer and records each text input in
 * fields. collectFormData walks fields in that order and adds the signature when one was drawn.
 * saveToFile writes the result to the cache directory; Save and Share both call it.
 */
package com.quatetix.pwd;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFillerActivity extends Activity {

    private LinearLayout formContainer;
    private ScrollView scrollView;
    private TextView tvTitle;
    /**
     * Points at the most recently added pad and stays null until a signature entry is built; the
     * clear button and collectFormData both check for null.
     */
    private SignatureView signatureView;

    /**
     * Holds only text inputs, in the order they were added. Section headers and the signature pad
     * are not stored, and this order sets the order of the saved answers.
     */
    private final List<FieldEntry> fields = new ArrayList<>();
    private Uri fileUri;
    private String fileName;

    static class FieldEntry {
        String label;
        EditText editText;
        FieldEntry(String l, EditText e) { label = l; editText = e; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_filler);
        getWindow().setStatusBarColor(Color.parseColor("#CC0000"));

        formContainer = findViewById(R.id.formContainer);
        scrollView    = findViewById(R.id.scrollView);
        tvTitle       = findViewById(R.id.tvTitle);

        // The "fileName" extra is used first. Otherwise the name comes from the URI through
        // UriHelper. Failing both, it is "form.sdf", so fileName is never null in the lowercase
        // checks below or in saveToFile.
        fileUri  = getIntent().getData();
        fileName = getIntent().getStringExtra("fileName");
        if (fileName == null && fileUri != null)
            fileName = UriHelper.getFileName(this, fileUri);
        if (fileName == null) fileName = "form.sdf";

        tvTitle.setText(fileName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveForm());
        findViewById(R.id.btnShare).setOnClickListener(v -> shareForm());
        findViewById(R.id.btnClearSig).setOnClickListener(v -> {
            if (signatureView != null) signatureView.clear();
        });

        // Loading a schema needs both a URI and an ".sdf" or ".sdf.json" name. Without a URI, the
        // default name still leads to the default form.
        if (fileUri != null && (fileName.toLowerCase().endsWith(".sdf")
                || fileName.toLowerCase().endsWith(".sdf.json")))
            loadSdfForm();
        else
            buildDefaultForm();
    }

    // ── Default Form ──────────────────────────────────────────
    private void buildDefaultForm() {
        // Clearing views and entries together keeps each EditText in fields matched to a view that
        // is on screen.
        formContainer.removeAllViews();
        fields.clear();
        addSectionHeader("Personal Information");
        addField("Full Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addField("ID / Reference Number", InputType.TYPE_CLASS_TEXT);
        addField("Date of Birth", InputType.TYPE_CLASS_DATETIME);
        addField("Phone Number", InputType.TYPE_CLASS_PHONE);
        addField("Email Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addSectionHeader("Address");
        addField("Street Address", InputType.TYPE_CLASS_TEXT);
        addField("City", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addField("Province / State", InputType.TYPE_CLASS_TEXT);
        addField("Postal Code", InputType.TYPE_CLASS_TEXT);
        addSectionHeader("Declaration");
        addMultilineField("Declaration / Notes");
        addSignaturePad();
    }

    // ── Load .sdf JSON form ───────────────────────────────────
    private void loadSdfForm() {
        // Any failure (a missing stream, an I/O error, bad JSON, an entry that isn't an object)
        // ends in the default form.
        try (InputStream is = getContentResolver().openInputStream(fileUri)) {
            if (is == null) { buildDefaultForm(); return; }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole stream is buffered in memory, because JSONObject parses only from a
            // complete string.
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            JSONObject obj = new JSONObject(bos.toString("UTF-8"));
            // Files saved by this activity also pass this check, since their magic contains
            // "QUATETIX". They carry no "schema", though, so they open as the default form.
            if (!obj.optString("magic").contains("QUATETIX")) { buildDefaultForm(); return; }
            JSONArray schema = obj.optJSONArray("schema");
            if (schema == null) { buildDefaultForm(); return; }

            // This is reached only once a schema array exists. If an entry later throws,
            // buildDefaultForm clears the partial form again.
            formContainer.removeAllViews();
            fields.clear();

            for (int i = 0; i < schema.length(); i++) {
                JSONObject field      = schema.getJSONObject(i);
                // A missing type becomes "text", and a missing label is numbered from 1; for
                // example, the third entry without a label becomes "Field 3". An unknown type
                // gives a single-line text field.
                String type           = field.optString("type", "text");
                String label          = field.optString("label", "Field " + (i + 1));
                switch (type) {
                    case "section":   addSectionHeader(label);          break;
                    case "textarea":  addMultilineField(label);          break;
                    case "signature": addSignaturePad();                 break;
                    default:          addField(label, InputType.TYPE_CLASS_TEXT); break;
                }
            }
        } catch (Exception e) {
            buildDefaultForm();
        }
    }

    // ── Form UI builders ──────────────────────────────────────
    private void addSectionHeader(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.parseColor("#CC0000"));
        tv.setPadding(dp(4), dp(20), dp(4), dp(6));
        View div = new View(this);
        div.setBackgroundColor(Color.parseColor("#CC0000"));
        // The divider is a full-width bar 1dp high, with 10dp of space below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(0, 0, 0, dp(10));
        formContainer.addView(tv);
        formContainer.addView(div, lp);
    }

    /**
     * The hint repeats the label, and inputType picks the keyboard. The FieldEntry is what makes
     * the value appear in the saved answers.
     */
    private void addField(String label, int inputType) {
        TextView lv = new TextView(this);
        lv.setText(label); lv.setTextColor(Color.parseColor("#555555"));
        lv.setTextSize(13); lv.setPadding(dp(2), dp(8), dp(2), dp(2));
        EditText et = new EditText(this);
        et.setHint(label); et.setInputType(inputType);
        et.setBackgroundResource(R.drawable.field_bg);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(4));
        formContainer.addView(lv); formContainer.addView(et, lp);
        fields.add(new FieldEntry(label, et));
    }

    /**
     * Works like addField but is multi-line, at least four lines tall, with text starting at the
     * top. It is recorded in fields too, so its text is saved.
     */
    private void addMultilineField(String label) {
        TextView lv = new TextView(this);
        lv.setText(label); lv.setTextColor(Color.parseColor("#555555"));
        lv.setTextSize(13); lv.setPadding(dp(2), dp(8), dp(2), dp(2));
        EditText et = new EditText(this);
        et.setHint(label); et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(4); et.setGravity(Gravity.TOP);
        et.setBackgroundResource(R.drawable.field_bg);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(4));
        formContainer.addView(lv); formContainer.addView(et, lp);
        fields.add(new FieldEntry(label, et));
    }

    /**
     * Each call replaces signatureView. With two signature entries, only the last pad can be
     * cleared or saved.
     */
    private void addSignaturePad() {
        TextView lv = new TextView(this);
        lv.setText("Signature  (draw with finger)");
        lv.setTextColor(Color.parseColor("#555555"));
        lv.setTextSize(13); lv.setPadding(dp(2), dp(16), dp(2), dp(4));
        formContainer.addView(lv);

        signatureView = new SignatureView(this);
        signatureView.setBackgroundColor(Color.WHITE);

        FrameLayout border = new FrameLayout(this);
        border.setBackgroundColor(Color.parseColor("#CCCCCC"));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(202));
        blp.setMargins(0, dp(4), 0, dp(4));
        formContainer.addView(border, blp);

        FrameLayout.LayoutParams flp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The pad sits 1px inside the grey border, which shows as its outline.
        flp.setMargins(1, 1, 1, 1);
        border.addView(signatureView, flp);

        TextView hint = new TextView(this);
        hint.setText("Sign above — tap 'Clear Signature' to reset");
        hint.setTextColor(Color.parseColor("#999999"));
        hint.setTextSize(11); hint.setPadding(dp(2), dp(2), dp(2), dp(8));
        formContainer.addView(hint);
    }

    // ── Collect form data ─────────────────────────────────────
    private JSONObject collectFormData() throws JSONException {
        // The output has the magic marker, savedAt in epoch milliseconds, the source fileName, a
        // local date string and the answers.
        JSONObject result = new JSONObject();
        result.put("magic",    "QUATETIX-SDF-COMPLETED");
        result.put("savedAt",  System.currentTimeMillis());
        result.put("fileName", fileName);
        result.put("date",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date()));

        JSONArray answers = new JSONArray();
        for (FieldEntry f : fields) {
            JSONObject a = new JSONObject();
            a.put("label", f.label);
            // Trimming turns whitespace-only input into an empty string.
            a.put("value", f.editText.getText().toString().trim());
            answers.put(a);
        }
        result.put("answers", answers);

        // The key is left out when there is no pad or nothing has been drawn.
        if (signatureView != null && signatureView.hasSignature())
            result.put("signatureBase64", signatureView.getSignatureBase64());

        return result;
    }

    // ── Save / Share ──────────────────────────────────────────
    private File saveToFile() throws Exception {
        JSONObject data     = collectFormData();
        // Drops any directory part and only the last extension: "intake.sdf.json" becomes
        // "intake.sdf", "form.sdf" becomes "form", and a name with no dot is kept as is.
        String baseName     = new File(fileName).getName().replaceAll("\\.[^.]+$", "");
        String stamp        = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The timestamp has one-second resolution, so two saves within the same second write to
        // the same file.
        File outFile        = new File(getCacheDir(), baseName + "_completed_" + stamp + ".sdf");
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            // toString(2) writes indented JSON, encoded as UTF-8.
            fos.write(data.toString(2).getBytes("UTF-8"));
        }
        return outFile;
    }

    /**
     * Errors, including JSON ones from collectFormData, are shown as a toast and not passed on.
     */
    private void saveForm() {
        try {
            File saved = saveToFile();
            Toast.makeText(this, "Saved: " + saved.getName(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes a new copy on every share, then gives ShareHelper that file along with the source
     * fileName.
     */
    private void shareForm() {
        try {
            File saved = saveToFile();
            ShareHelper.shareSdf(this, saved, fileName);
        } catch (Exception e) {
            Toast.makeText(this, "Share failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to pixels and rounds. For example, at density 2.625, dp(10) = 26.25, which
     * rounds to 26 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
