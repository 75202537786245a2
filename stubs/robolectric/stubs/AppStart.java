/*
 * The app's start under Robolectric, as Android does it: the application, then the manifest's
 * launcher activity, with the engine and controller stand-ins. Prints the texts that the main
 * screen shows. Run by the README's start command (mvn test -Dtest=AppStart).
 */
package stubs;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void controller() throws Exception {
        ControllerServer.start();
    }

    @Test
    public void start() throws Exception {
        // Android launches the activity at once; here the main thread first runs until the config
        // holds primary_ad_vendor, failing after 15 real seconds.
        AndroidHost.runUntil(() -> AppConfig.getString("primary_ad_vendor", null) != null);
        AndroidHost.startServices();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppCompatActivity main = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launcher)
                .setup().get();
        // The main thread then runs only 500 ms of its clock before the screen is read.
        AndroidHost.runFor(500);
        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        print(main.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + (list.isItemChecked(i) ? "(*) " : "( ) ") + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
