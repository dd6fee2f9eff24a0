package app;

import android.os.Looper;

import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.webservice.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric against the stand-in web service, plays the system's part, and
 * prints what the main screen shows. Runs only with -Dstart=true (mvn -q test -Dtest=StartApp -Dstart=true).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        WebServiceStub.start();
        SystemPart system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.until(() -> !MainScreen.cards(activity).isEmpty(), 30_000);
        system.settle();
        print(activity, "Regions");

        MainScreen.clickCard(activity, 0);
        system.until(() -> !MainScreen.cards(activity).isEmpty()
                && !MainScreen.cards(activity).get(0).contains("station"), 30_000);
        system.settle();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "Channels");
    }

    private static void print(MainActivity activity, String list) {
        System.out.println("Title: " + MainScreen.title(activity));
        System.out.println("Tabs:  " + String.join("  ", MainScreen.tabs(activity)));
        System.out.println(list + ":");
        for (String card : MainScreen.cards(activity)) System.out.println("  " + card);
        System.out.println();
    }
}
