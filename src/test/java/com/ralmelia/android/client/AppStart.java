/*
 * Starts the app under Robolectric against a local RalmeliaServer and prints what the main screen
 * shows. It reads the location and the port from system properties, starts the server, and points
 * the app at it through the settings file. It then launches the activity and waits for the first
 * search to finish. After that it reports the header, the search bar labels, the listed places,
 * any dialog that is showing, and a PNG of the screen, and finally stops the server.
 */
package com.ralmelia.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.geodelicbuild.R;
import com.ralmelia.android.client.geodelicbuild.RalmeliaActivity;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.views.SearchBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.RalmeliaServer;

/**
 * The app's start: runs it in its host, Robolectric, against the stand-in server, and prints what
 * the main screen shows. Not a test; surefire runs it only when asked for by name:
 *   mvn -B -q test -Dtest=AppStart [-Dlocation=34.0195,-118.4912] [-Dport=18080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The "location" property is written as "lat,lng", for example "34.0195,-118.4912", which
        // gives lat 34.0195 and lng -118.4912. Without the property, AppTestBase's default
        // location is used.
        String[] at = System.getProperty("location", AppTestBase.LAT + "," + AppTestBase.LNG).split(",");
        double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());

        RalmeliaServer server = new RalmeliaServer();
        // Without a "port" property this passes 0. The port actually used is read back with
        // getPort for both the settings and the printout.
        server.start(Integer.getInteger("port", 0));
        Application app = RuntimeEnvironment.getApplication();
        AppTestBase.grantInstallPermissions(app);
        AppTestBase.writeSettings(app, "s127.0.0.1:" + server.getPort());
        RalmeliaActivity a = AppTestBase.startApp(app, lat, lng).get();
        // Runs the main looper for another 1.5 seconds after the first search, so that later
        // requests can settle before the screen is read.
        AppTestBase.runFor(1500);

        RalmeliaModel m = RalmeliaModel.sharedInstance();
        StringBuilder out = new StringBuilder();
        out.append("Server:   ").append(server.getBaseURL()).append('\n');
        out.append("Location: ").append(lat).append(", ").append(lng).append('\n');
        out.append("Header:   ").append(m.getSearchLabel()).append(" / ").append(m.getCurrentLocation()).append('\n');
        out.append("Search bar:");
        // The bar's callback is held in a private field, so it is read through reflection. The
        // field has to be declared on the view's own runtime class.
        SearchBar.Callback bar = (SearchBar.Callback) field(a.findViewById(R.id.SearchBar), "fCallback");
        for (int i = 0; i < bar.getNumberButtons(); i++) {
            out.append(i == 0 ? " " : " | ").append(bar.getButtonData(i).getLabel());
        }
        out.append('\n').append("Places:\n");
        ListAdapter list = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            PointOfInterest p = (PointOfInterest) list.getItem(i);
            // The number is padded to 2 characters, the name to 28 and the distance to 8, all
            // left-aligned except the number, so the columns line up.
            out.append(String.format("  %2d. %-28s %-8s %s%n", i + 1, p.getName(), p.getDistance(), p.getAddress()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:   ").append(shadowOf(dialog).getTitle());
            // ProgressDialog is itself an AlertDialog, so it is left out explicitly, and only its
            // title is printed.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                out.append(" - ").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            out.append('\n');
        }
        View root = a.getWindow().getDecorView();
        // Width and height are raised to at least 1, because Bitmap.createBitmap rejects a size of
        // zero, which a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. For a Maven run, that is the project
        // root.
        File png = new File("target/main-screen.png");
        FileOutputStream fos = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        out.append("Screen:   ").append(png.getAbsolutePath()).append('\n');
        System.out.print(out);
        server.stop();
    }

    /**
     * getDeclaredField looks only at the object's own class and not at its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
