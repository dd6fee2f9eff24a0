/*
 * Checks the app's manifest as Robolectric's PackageManager reports it. The first test loads every
 * declared activity, service, receiver and provider and checks that each one extends the matching
 * Android base class. It also checks that the permission from BroadcastHelper is both defined and
 * requested by the app. The second test reads the widget provider's metadata XML and checks that
 * it names the 4x1 layout and a configure activity, and that the same activity also resolves for
 * the configure intent.
 */
package com.almabper.radioLithuania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import app.activities.RadioChannelPlayerAppWidgetSettingsActivity;

import bratania.android.broadcast.BroadcastHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * Class.forName loads each declared name, so a class that cannot be found fails the test with
     * an exception; a class of the wrong kind fails the assertion, with the component name as the
     * message.
     */
    private static void assertDeclared(ComponentInfo[] infos, Class<?> type) throws Exception {
        for (ComponentInfo info : infos)
            assertTrue(info.name, type.isAssignableFrom(Class.forName(info.name)));
    }

    @Test
    public void everyComponentIsAClassOfItsKind_andTheInternalBroadcastPermissionIsDeclaredAndHeld() throws Exception {
        // The flags are ORed so that one call fills all four component arrays and
        // requestedPermissions; an array whose flag is left out is not filled.
        PackageInfo p = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        assertDeclared(p.activities, Activity.class);
        assertDeclared(p.services, Service.class);
        assertDeclared(p.receivers, BroadcastReceiver.class);
        assertDeclared(p.providers, ContentProvider.class);

        String permission = BroadcastHelper.getBroadcastPermission(app);
        // This checks that some package defines the permission; the next line separately checks
        // that the app also requests it in its own list.
        assertNotNull(pm.getPermissionInfo(permission, 0));
        assertTrue(Arrays.asList(p.requestedPermissions).contains(permission));
    }

    @Test
    public void appWidgetProviderNamesItsLayoutAndItsConfigureActivity() throws Exception {
        // The widget provider is found as this package's receiver of the update broadcast, and the
        // first match is taken. GET_META_DATA is needed for metaData to be filled.
        ActivityInfo provider = pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).activityInfo;
        // The provider's meta-data entry holds the resource id of the XML that describes the
        // widget.
        XmlResourceParser xml = app.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) ;
        String android = "http://schemas.android.com/apk/res/android";
        // A missing initialLayout attribute yields the default 0, which cannot equal the R id, so
        // the assertion fails.
        assertEquals(R.layout.app_widget__radio_channel_player__4x1, xml.getAttributeResourceValue(android, "initialLayout", 0));
        String configure = xml.getAttributeValue(android, "configure");
        assertEquals(RadioChannelPlayerAppWidgetSettingsActivity.class.getName(), configure);
        // The configure activity must also carry a filter for the configure action in this
        // package; if nothing resolves, resolveActivity gives null and the test fails.
        assertEquals(configure, pm.resolveActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName()), 0).activityInfo.name);
    }
}
