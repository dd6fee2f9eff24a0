package app;

import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.webservice.WebServiceStub;

/**
 * The start: launches MainActivity under Robolectric against the stand-in web service, plays the system's part, and
 * prints what the main screen shows. Surefire runs it only when named: mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub runs before the activity, so the first requests of the services reach it.
        WebServiceStub.start();
        // Made before the activity, so its bindService calls get the real binders.
        SystemPart system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.settle();
        print(activity, "Regions");

        // The first card of the Regions list. After settling, the list shown is printed as
        // Channels.
        MainScreen.clickCard(activity, 0);
        system.settle();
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
