package share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Hands texts to other apps through an ACTION_SEND chooser. A null html or csv part is left out.
 * Callers run on worker threads, so the chooser is started on the main thread.
 */
public class ShareUtil {

    /** Shares the parts as text, the CSV as the plain text and the HTML as its HTML form. */
    public static void share(Context context, String subject, String chooserTitle, String html, String csv) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(html != null ? "text/html" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (html != null) intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        // With no CSV the HTML also goes as the plain text; with neither part, EXTRA_TEXT is null.
        intent.putExtra(Intent.EXTRA_TEXT, csv != null ? csv : html);
        startChooser(context, intent, chooserTitle);
    }

    /** Writes the parts to subject.html and subject.csv in the cache and shares them as files. */
    public static void shareAsFiles(Context context, String subject, String chooserTitle, String html, String csv) {
        // The external cache is null when that storage isn't available.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        // Any character but letters, digits, dot, underscore, space and hyphen becomes _: "Log
        // 1/2" gives "Log 1_2". The same subject overwrites the earlier files.
        String name = subject.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            if (html != null) uris.add(write(new File(dir, name + ".html"), html));
            if (csv != null) uris.add(write(new File(dir, name + ".csv"), csv));
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing is shared; a file written before the failure stays in the cache.
            return;
        }
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris.size() > 1 ? "text/*" : (html != null ? "text/html" : "text/csv"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        startChooser(context, intent, chooserTitle);
    }

    private static Uri write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    private static void startChooser(final Context context, Intent intent, String chooserTitle) {
        final Intent chooser = Intent.createChooser(intent, chooserTitle);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(chooser);
            }
        });
    }
}
