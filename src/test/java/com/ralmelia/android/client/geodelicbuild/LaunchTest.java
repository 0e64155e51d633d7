package com.ralmelia.android.client.geodelicbuild;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.maps.MapView;
import com.ralmelia.android.client.views.CarouselView;
import com.ralmelia.android.client.views.FYIView;
import com.ralmelia.android.client.views.HeaderView;
import com.ralmelia.android.client.views.SearchBar;
import com.ralmelia.android.client.views.TabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsTheMainScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof RalmeliaApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity a = controller.get();
        assertTrue(a.findViewById(R.id.carouselView) instanceof CarouselView);
        assertTrue(a.findViewById(R.id.mapView) instanceof MapView);
        assertTrue(a.findViewById(R.id.listView) instanceof ListView);
        assertTrue(a.findViewById(R.id.TabView) instanceof TabBar);
        assertTrue(a.findViewById(R.id.SearchBar) instanceof SearchBar);
        assertTrue(a.findViewById(R.id.FYIView) instanceof FYIView);
        assertTrue(a.findViewById(R.id.HeaderView) instanceof HeaderView);
        assertTrue(a.findViewById(R.id.carouselFrame).getVisibility() == View.VISIBLE);
    }
}
