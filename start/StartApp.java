import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's host part; not a test, and not in the test run (README). Robolectric plays
 * the phone: -Dstorage names a folder whose files the phone already holds in the app's files
 * folder; the launcher activity from the manifest is started, with a VIEW intent for the file
 * named by -Dfile; each screen of the app that a screen starts is started as the phone would, and
 * what each screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String storage = System.getProperty("storage");
        if (storage != null) {
            File dir = app.getExternalFilesDir(null);
            if (dir == null) dir = app.getFilesDir();
            for (File f : new File(storage).listFiles()) {
                if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String file = System.getProperty("file");
        if (file != null) {
            File f = new File(file).getAbsoluteFile();
            String type = f.getName().toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type);
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }

        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            settle(activity);
            System.out.println("== " + screen.getSimpleName());
            show(activity.getWindow().getDecorView());
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("  sent to another app: " + intent);
                intent = null;
            }
        }
    }

    /** Lets the screen's own threads finish while it shows a spinner, for up to ten seconds. */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy(activity.getWindow().getDecorView())) return;
            Thread.sleep(50);
        }
    }

    private static boolean busy(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof ProgressBar) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (busy(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            System.out.println("  [field: " + ((EditText) v).getHint() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String kind = v.isClickable() ? (v.isEnabled() ? "button: " : "button, disabled: ") : "";
            System.out.println("  [" + kind + ((TextView) v).getText() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                show(((ViewGroup) v).getChildAt(i));
        }
    }
}
