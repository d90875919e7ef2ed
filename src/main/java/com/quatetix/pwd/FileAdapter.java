/*
 * Shows a list of files as RecyclerView rows with the name, the last-modified time and size, and a
 * coloured type badge. Each row view is inflated from item_file; VH holds its three text views. A
 * tap on a row passes that row's File to the OnFileClick callback.
 */
package com.quatetix.pwd;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.VH> {

    interface OnFileClick { void onClick(File file); }

    private final List<File> items;
    private final OnFileClick listener;
    /**
     * One formatter is shared by every adapter instance and read only while binding rows.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());

    public FileAdapter(List<File> items, OnFileClick listener) {
        this.items    = items;
        this.listener = listener;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvMeta, tvType;
        VH(View v) {
            super(v);
            tvName = v.findViewById(R.id.tvFileName);
            tvMeta = v.findViewById(R.id.tvFileMeta);
            tvType = v.findViewById(R.id.tvFileType);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        File f = items.get(position);
        h.tvName.setText(f.getName());
        h.tvMeta.setText(DATE_FORMAT.format(new Date(f.lastModified())) + "  •  " + formatSize(f.length()));

        // The check ignores case; any name not ending in ".pdf" gets the "SDF" label and the blue
        // badge.
        boolean isPdf = f.getName().toLowerCase().endsWith(".pdf");
        h.tvType.setText(isPdf ? "PDF" : "SDF");
        h.tvType.setBackgroundColor(
            Color.parseColor(isPdf ? "#CC0000" : "#1565C0"));
        // The lambda captures this position's File, so a recycled holder gets a new listener each
        // time it is rebound.
        h.itemView.setOnClickListener(v -> listener.onClick(f));
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Below 1024 bytes the count is shown whole; otherwise one decimal with a dot, since Locale.US
     * is forced. Example: 1536 gives "1.5 KB", and 1048576 gives "1.0 MB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
