package empehost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import empeserver.EmpeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/*
 * Stand-in for the Android device: Robolectric hosts the app. Starts the server stand-in (stubs/server) with its
 * sample data, points the app at it (empe.server), opens the manifest's launcher activity and prints what the home
 * screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        EmpeServer server = new EmpeServer(EmpeServer.load(new File("stubs/server/data.json"))).start(0);
        System.setProperty("empe.server", server.url());
        System.out.println("Server stand-in at " + server.url());

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Opened " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    // Prints the text of every shown TextView, in layout order
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
