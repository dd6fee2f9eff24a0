/*
 * Tests MainActivity under Robolectric: how the tabs and the pager follow each other, when the
 * rate dialog appears depending on the launch count, and what destroying the activity leaves
 * behind in the app's two services. launch first builds a SystemPart so that both services'
 * bindService calls get real binders, then sets up the activity and runs the main looper's queued
 * work. idle runs only the work already due on the main looper and does not move time forward.
 * AdMobActivityTest reuses both helpers.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;

import app.SystemPart;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppPrefs;

import com.almabper.radioLithuania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Binds the app's services for real (the system's part), launches MainActivity and runs the main looper. */
    static ActivityController<MainActivity> launch() {
        // The SystemPart object is not kept, because its constructor already registers the binders
        // with the shadow application. Callers of launch therefore get neither settle nor until.
        new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        // setup runs create, start, postCreate, resume and visible in that order.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnChannelsTab_tabsAndPagerFollowEachOther() {
        final MainActivity activity = launch().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        final RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.radio_group__tabs);
        // There are three pages, the pager starts on page 0, and the Channels button starts
        // checked.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.radio_button__channels, tabs.getCheckedRadioButtonId());

        // A tab click moves the pager at once, with no idle needed before the check.
        activity.findViewById(R.id.radio_button__favorites).performClick();
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2, true); // what a swipe ends in
        // The pager change is followed by idle so that queued main-looper work runs before the tab
        // check.
        idle();
        assertEquals(R.id.radio_button__player, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void rateDialogOn4thLaunch_rateRecordsTheRating() {
        final Application app = RuntimeEnvironment.getApplication();
        // Two starts are counted by hand, so the next two launches are the 3rd and the 4th.
        for (int i = 0; i < 2; i++)
            AppPrefs.incrementStartCount(app);
        launch(); // 3rd
        // A null latest dialog means no dialog was shown on the 3rd launch. The 4th launch's
        // dialog is then read through the same call.
        assertNull(ShadowDialog.getLatestDialog());

        final MainActivity activity = launch().get(); // 4th
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Pressing the positive button and then idling must both record the acceptance and start a
        // VIEW intent to the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(AppPrefs.isAcceptedToRateApp(app));
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the prefix of the data string is checked, so the query that follows it is free to
        // vary.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void noRateDialogOn10thLaunchOnceRated() {
        final Application app = RuntimeEnvironment.getApplication();
        // Nine prior starts make this launch the 10th. With the acceptance already recorded, no
        // dialog may appear.
        for (int i = 0; i < 9; i++)
            AppPrefs.incrementStartCount(app);
        AppPrefs.setAcceptedToRateApp(app, true);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void destroyedWithoutFinishing_neitherCrashesNorBreaksThePlayer() {
        final SystemPart system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // as on a configuration change
        idle(); // the Channels tab's destroy message comes after its fragment is detached

        // The test has no assertion. It passes when the play command and settle finish without an
        // exception and the system goes quiet within settle's 30 s.
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(RuntimeEnvironment.getApplication(), 1).start();
        system.settle(); // the player's state reaches the destroyed activity's callback
    }

    @Test
    public void closedActivityAndItsPlayerTabLeaveNoCallbackWithTheServices() {
        final SystemPart system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the player tab before destroying covers that tab's callback registration as well
        // as the activity's.
        controller.get().findViewById(R.id.radio_button__player).performClick();
        idle();
        controller.pause().stop().destroy();
        idle();

        for (Class<? extends android.app.Service> c : new Class[]{RadioChannelsUpdaterService.class, RadioChannelPlayerService.class}) {
            // mCallbacks is read by reflection from the instance that SystemPart.service returns,
            // which is the same instance whose binder the activity was given.
            RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(system.service(c), "mCallbacks");
            // Exactly one callback must remain per service: the one SystemPart.track registered
            // when it created the instance. So every registration made by the activity and its
            // player tab has been undone.
            assertEquals(c.getSimpleName(), 1, callbacks.getRegisteredCallbackCount()); // the system part's own
        }
    }

}
