/*
 * Lists PDF and SDF files found in the app's external files directory (or internal files if that
 * is unavailable) and in its cache, and sends a file to one of two screens. The file can come from
 * a list row, the system document picker or a launching intent. All of these go through handleUri,
 * which picks FormFillerActivity or PdfViewerActivity by file-name suffix and passes the URI on as
 * intent data. loadRecentFiles rebuilds the list on create, on resume, on the Recent button and
 * after a permission answer.
 */
package com.quatetix.pwd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Request codes that tell the picker result in onActivityResult apart from the permission
     * answer in onRequestPermissionsResult; they only need to differ from each other.
     */
    private static final int REQ_OPEN_FILE  = 1001;
    private static final int REQ_PERMISSION = 1002;

    private RecyclerView rvFiles;
    private TextView tvEmpty;
    private FileAdapter fileAdapter;
    /**
     * The same list instance is handed to FileAdapter, so it is cleared and refilled in place
     * rather than reassigned; a new list here would leave the adapter showing the old one.
     */
    private List<File> fileList = new ArrayList<>();
    private File currentDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(Color.parseColor("#CC0000"));

        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is the fallback.
        currentDir = getExternalFilesDir(null);
        if (currentDir == null) currentDir = getFilesDir();

        rvFiles = findViewById(R.id.rvFiles);
        tvEmpty = findViewById(R.id.tvEmpty);

        // The adapter receives openFile as its row callback and the same list object that
        // loadRecentFiles later refills.
        fileAdapter = new FileAdapter(fileList, this::openFile);
        rvFiles.setLayoutManager(new LinearLayoutManager(this));
        rvFiles.setAdapter(fileAdapter);

        findViewById(R.id.btnOpenFile).setOnClickListener(v -> pickFile());
        findViewById(R.id.btnRecent).setOnClickListener(v -> loadRecentFiles());
        findViewById(R.id.btnHelp).setOnClickListener(v -> showHelp());

        // The permission request answers asynchronously, so this first load can run before it;
        // onRequestPermissionsResult reloads once the answer arrives.
        requestStoragePermission();
        loadRecentFiles();

        // Open a file passed in the launching intent
        if (getIntent() != null && getIntent().getData() != null) {
            handleUri(getIntent().getData());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to an already running instance goes through the same routing as
        // the launching intent.
        if (intent != null && intent.getData() != null) {
            handleUri(intent.getData());
        }
    }

    private void requestStoragePermission() {
        // Only asks below API 30 (Android 11); on newer versions no runtime storage permission is
        // requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_PERMISSION);
            }
        }
    }

    private void pickFile() {
        // setType is a wildcard and EXTRA_MIME_TYPES narrows the choice to the three listed types;
        // the chosen URI comes back in onActivityResult under REQ_OPEN_FILE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/pdf",
            "application/octet-stream",
            "application/sdf"
        });
        startActivityForResult(intent, REQ_OPEN_FILE);
    }

    private void loadRecentFiles() {
        // Clearing first makes each call a full rebuild, so repeated calls from onResume or the
        // Recent button do not pile up entries.
        fileList.clear();
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();

        // Suffix matching ignores case, so "FORM.PDF" is listed too. listFiles returns null
        // on I/O error or a non-directory, which is handled below.
        File[] files = dir.listFiles(f -> f.getName().toLowerCase().endsWith(".pdf")
            || f.getName().toLowerCase().endsWith(".sdf") || f.getName().toLowerCase().endsWith(".sdf.json"));

        if (files != null) {
            // Newest first: comparing b before a reverses the order, so a file modified at 200
            // sorts ahead of one modified at 100.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            fileList.addAll(Arrays.asList(files));
        }

        // Also check cache
        File cache = getCacheDir();
        // Cache matches are appended after the sorted storage files and are not sorted themselves;
        // this filter matches only .pdf and .sdf, not .sdf.json.
        File[] cacheFiles = cache.listFiles(f ->
            f.getName().toLowerCase().endsWith(".pdf") || f.getName().toLowerCase().endsWith(".sdf"));
        if (cacheFiles != null) {
            for (File f : cacheFiles) {
                // File.equals compares paths, so a cache file is skipped only when that exact path
                // is already listed.
                if (!fileList.contains(f)) fileList.add(f);
            }
        }

        // The empty-state text shows only when neither directory gave a match, including when both
        // listFiles calls returned null.
        tvEmpty.setVisibility(fileList.isEmpty() ? View.VISIBLE : View.GONE);
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a missing result intent is ignored; a null URI inside the intent is
        // dropped by handleUri's own null check.
        if (req == REQ_OPEN_FILE && res == RESULT_OK && data != null) {
            handleUri(data.getData());
        }
    }

    private void handleUri(Uri uri) {
        if (uri == null) return;
        // The name from UriHelper is tried first, then the last path segment of the URI.
        String name = UriHelper.getFileName(this, uri);
        if (name == null) name = uri.getLastPathSegment();
        // Only names ending in ".sdf" or ".sdf.json" (any case) go to the form filler. Everything
        // else opens in the PDF viewer, including URIs with no name.
        if (name != null && (name.toLowerCase().endsWith(".sdf") || name.toLowerCase().endsWith(".sdf.json"))) {
            // For example, "claim.SDF.JSON" or "claim.sdf" goes to the form filler, while
            // "claim.pdf" or "claim.txt" goes to the PDF viewer.
            Intent i = new Intent(this, FormFillerActivity.class);
            i.setData(uri);
            startActivity(i);
        } else {
            Intent i = new Intent(this, PdfViewerActivity.class);
            i.setData(uri);
            startActivity(i);
        }
    }

    private void openFile(File file) {
        // Listed files are wrapped as file URIs so they take the same routing as picker and intent
        // URIs.
        handleUri(Uri.fromFile(file));
    }

    private void showHelp() {
        new AlertDialog.Builder(this)
            .setTitle("QUATETIX PWD — Help")
            .setMessage(
                "• Tap 'Open File' to browse PDF or SDF forms\n" +
                "• PDF files open in the viewer — tap 'Fill' to fill fields\n" +
                "• SDF forms open directly for filling & signing\n" +
                "• After filling, tap Save or Share (Email / WhatsApp / Telegram)\n\n" +
                "Supported file types: PDF, SDF (Secure Digital Form)"
            )
            .setPositiveButton("OK", null)
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any answer, granted or denied, triggers a reload; the request-code check ignores other
        // requests.
        if (requestCode == REQ_PERMISSION) loadRecentFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up files added or changed while this activity was not in
        // the foreground.
        loadRecentFiles();
    }
}
