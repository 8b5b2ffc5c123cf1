package erp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -q test -Dtest=StartApp): plays the host's part and no more. It starts the ERP
 * stand-in on a free loopback port, stores the app's "address" setting pointing at it (the app
 * keeps a stored address while download/PDAURL_BATE.txt exists in external storage), launches the
 * manifest's launcher activity under Robolectric and prints the visible texts of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ErpServer erp = ErpServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            File download = new File(Environment.getExternalStorageDirectory(), "download");
            download.mkdirs();
            new File(download, "PDAURL_BATE.txt").createNewFile();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("address", erp.url()).commit();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(getMainLooper()).idle();

            System.out.println("ERP stand-in: " + erp.url());
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
        } finally {
            erp.stop();
        }
    }

    /** The texts (or hints, in brackets) of the visible text views, in layout order. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                System.out.println(t.getText());
            } else if (t.getHint() != null && t.getHint().length() > 0) {
                System.out.println("[" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
