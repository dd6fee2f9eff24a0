/*
 * Tests the widget configuration screen, which is started with the system's configure action and
 * an app widget id. The `launch` helper binds the real updater service, builds and sets up the
 * activity, and drains the main looper. One test sends a channel-click message to the channel
 * manager fragment and checks three things: the channel is stored for widget 7, the result turns
 * OK and carries the id, and the activity finishes. The other tests cover a launch without an id
 * and a full close.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelsFragment;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppWidgetsSettings;

import com.almabper.radioLithuania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetSettingsActivityTest {

    /**
     * Binding must be wired before `setup()`, because the activity may bind the updater service
     * while it is being created.
     */
    private static ActivityController<RadioChannelPlayerAppWidgetSettingsActivity> launch(Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        // Any `bindService` call for the updater component is answered with the binder of a real
        // service instance created here, so the activity talks to actual service code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelsUpdaterService.class),
                Robolectric.buildService(RadioChannelsUpdaterService.class).create().get()
                        .onBind(new Intent(app, RadioChannelsUpdaterService.class)));
        final ActivityController<RadioChannelPlayerAppWidgetSettingsActivity> controller = Robolectric
                .buildActivity(RadioChannelPlayerAppWidgetSettingsActivity.class, intent).setup();
        // Drains queued main-thread work, such as service connection callbacks and fragment
        // transactions, so callers see a settled activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void channelChosenInTheManagerIsStoredForTheWidget() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final RadioChannelPlayerAppWidgetSettingsActivity activity = launch(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).get();
        // Until a channel is chosen the result stays cancelled, so backing out leaves the widget
        // unconfigured.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // the channel list inside the manager reports a click, as RadioChannelsFragment does
        final RadioChannelManagerFragment manager = (RadioChannelManagerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment__radio_channel_manager);
        // The message's object is a channel list fragment with task id 1, and its data bundle
        // carries channel id 42 under the list's own key.
        final Message click = Message.obtain(null, 0, new RadioChannelsFragment().setTaskId(1));
        final Bundle data = new Bundle();
        data.putLong(RadioChannelsFragment.CHANNEL_ID, 42);
        click.setData(data);
        // Delivery through the messenger is queued, so the looper must be idled before the stored
        // setting can be read.
        manager.getMessenger(null).send(click);
        shadowOf(Looper.getMainLooper()).idle();

        // Widget 7 now maps to channel 42, the result is OK with the same widget id in its intent,
        // and the activity closes itself.
        assertEquals(42, AppWidgetsSettings.getRadioChannelId(app, 7));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesAtOnceWithoutAWidgetId() {
        // With no `EXTRA_APPWIDGET_ID` the activity has nothing to configure; it must finish
        // during `setup()` with a cancelled result.
        final RadioChannelPlayerAppWidgetSettingsActivity activity = launch(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void closesWithoutCrashing() {
        launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
                .pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the manager's destroy message comes after it is detached
    }

}
