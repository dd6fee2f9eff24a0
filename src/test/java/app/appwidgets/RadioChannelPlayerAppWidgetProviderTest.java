package app.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.SystemPart;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppWidgetsSettings;

import com.almabper.radioLithuania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart(RadioChannelPlayerService.class);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int id;

    private String text(int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private boolean playPauseShows(int drawable) {
        ImageView v = widgets.getViewFor(id).findViewById(R.id.image__media_play_pause);
        return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
    }

    private void click(int view) {
        widgets.getViewFor(id).findViewById(view).performClick();
    }

    @Test
    public void configuredWidgetShowsAndControlsItsChannel_deletionClearsIt() throws Exception {
        WebServiceStub.start();
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnAllAvailableNetworks(true).start();
        system.settle();
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setUpdateOnAllAvailableNetworks(true).start();
        system.settle();
        id = widgets.createWidget(RadioChannelPlayerAppWidgetProvider.class, R.layout.app_widget__radio_channel_player__4x1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RadioChannelPlayerAppWidgetProvider.class);
        widgets.putWidgetInfo(id, info);
        AppWidgetsSettings.setRadioChannelId(app, id, 101L); // the configuration activity's part
        system.settle();

        assertEquals("Vilniaus Banga", text(R.id.text__title));
        assertEquals("Vilnius", text(R.id.text__sub_title));
        assertTrue(playPauseShows(R.drawable.ic__color_action__media_play__white));

        click(R.id.image__media_play_pause);
        assertTrue(system.until(() -> playPauseShows(R.drawable.ic__color_action__media_pause__white), 30_000));
        assertEquals("", text(R.id.text__radio_title)); // the stream sends no title
        click(R.id.image__media_play_pause);
        assertTrue(system.until(() -> playPauseShows(R.drawable.ic__color_action__media_play__white), 30_000));

        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.image__media_volume_up);
        system.settle();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.image__media_volume_down);
        click(R.id.image__media_volume_down);
        system.settle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[]{id});
        system.settle();
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, id));
    }
}
