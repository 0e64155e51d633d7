package com.ralmelia.android.client.geodelicbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.ralmelia.android.client.AppTestBase;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.views.CarouselView;
import com.ralmelia.android.client.views.FYIView;
import com.ralmelia.android.client.views.HeaderView;
import com.ralmelia.android.client.views.SearchBar;
import com.ralmelia.android.client.views.TabBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsTheMainScreen() throws Exception {
        assertTrue(app instanceof RalmeliaApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(a.findViewById(R.id.carouselView) instanceof CarouselView);
        assertTrue(a.findViewById(R.id.mapView) instanceof MapView);
        assertTrue(a.findViewById(R.id.listView) instanceof ListView);
        assertTrue(a.findViewById(R.id.TabView) instanceof TabBar);
        assertTrue(a.findViewById(R.id.SearchBar) instanceof SearchBar);
        assertTrue(a.findViewById(R.id.FYIView) instanceof FYIView);
        assertTrue(a.findViewById(R.id.HeaderView) instanceof HeaderView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.carouselFrame).getVisibility());
    }

    @Test
    public void listsThePlacesNearestTheLocationNearestFirst() {
        RalmeliaActivity a = startApp().get();
        ListAdapter list = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        assertEquals(20, list.getCount());
        assertEquals("Coastal Savings Bank", ((PointOfInterest) list.getItem(0)).getName());
        assertEquals("Sunset Taproom", ((PointOfInterest) list.getItem(1)).getName());
        assertEquals("Bluebird Coffee", ((PointOfInterest) list.getItem(2)).getName());
        assertEquals("2nd St", RalmeliaModel.sharedInstance().getCurrentLocation());
        assertNotNull(server.getRequests().stream().filter(r -> r.startsWith("GET /api/v3.3/poi/search?count=20")).findFirst().orElse(null));
    }
}
