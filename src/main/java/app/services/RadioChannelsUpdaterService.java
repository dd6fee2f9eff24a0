/*
 * Keeps the local radio channel database in step with a remote web service and downloads channel
 * logos into temporary files. onStartCommand maps each start intent's action to one of three
 * Runnable tasks: AllRegionsUpdater refreshes the region list and schedules removal of channels
 * whose region row is gone, RegionUpdater replaces one region's channels and stream URLs, and
 * LogosDownloader stores logo files and writes their paths onto channel rows. All three extend
 * ForegroundTask, which shows an ongoing notification while work runs. The region's last_update
 * column links the tasks: the all-regions pass writes 0, and a region update runs only while it is
 * 0 or less. A region update then stamps the current time, and when it succeeds it starts a logo
 * download for the same region through IntentBuilder.
 */
package app.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.ApiCredentials;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrlsTable;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import app.utils.AppPrefs;
import app.utils.NetworkUtils;

import com.almabper.radioLithuania.R;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.temp_file_provider.TempFileProvider;
import bratania.android.temp_file_provider.TempFilesCleanerService;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Start intents are built with IntentBuilder. The region tasks read EXTRA_REGION_ID, and all three
 * read EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS. When that extra is absent or false, work goes ahead
 * only if NetworkUtils reports Wi-Fi enabled.
 */
public class RadioChannelsUpdaterService extends WakeLockService {

    /**
     * Tag.
     */
    private static final String TAG = RadioChannelsUpdaterService.class.getName();

    /**
     * Dispatches on the intent action. It returns START_STICKY for the three known actions so the
     * system may recreate the service after killing it, and it leaves any other action to
     * WakeLockService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service with no start
        // request pending, so there is no action to read; the superclass decides what to do.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
            // Each task keeps its own intent so that, when it ends, it can pass that same intent
            // to finishCommand.
            executeCommand(new AllRegionsUpdater(intent));
        } else if (ACTION_UPDATE_REGION.equals(action)) {
            executeCommand(new RegionUpdater(intent));
        } else if (ACTION_DOWNLOAD_LOGOS.equals(action)) {
            executeCommand(new LogosDownloader(intent));
        } else
            return super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * Base class for the three tasks. It wraps their work in a foreground notification, which
     * makes the system much less willing to kill the process during an update. Every subclass
     * calls stopForeground from a finally block, even on paths that returned before
     * startForeground was reached.
     */
    protected abstract class ForegroundTask implements Runnable {

        /**
         * Large notification icon. It is decoded on first use and kept until stopForeground
         * recycles it, and each task instance holds its own copy.
         */
        private Bitmap bmpAppIcon;

        protected void startForeground(CharSequence message) {
            // Tapping the notification opens MainActivity on tab 0 in a new task.
            // FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead
            // of creating a second one.
            final PendingIntent pendingIntent = new MainActivity.TabIntentBuilder(getContext())
                    .selectTab(0).withNewTaskFlags()
                    .getActivityPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final String appName = getString(R.string.app_name);

            if (bmpAppIcon == null)
                bmpAppIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            // setOngoing(true) and setAutoCancel(false) stop the user from swiping the
            // notification away or dismissing it by tapping while the task is still running.
            final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getContext())
                    .setContentIntent(pendingIntent)
                    .setContentTitle(appName)
                    .setTicker(appName)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__updater)
                    .setLargeIcon(bmpAppIcon);

            // All tasks use notification id 2, so a later task's message replaces an earlier one.
            // The outer class is named explicitly because this inner method shadows the service's
            // startForeground.
            RadioChannelsUpdaterService.this.startForeground(2, notiBuilder.build());
        }

        protected void stopForeground() {
            // Passing true also removes the notification. Recycling frees the bitmap's pixel
            // memory at once. Clearing the field makes the next startForeground decode a fresh
            // bitmap rather than reuse a recycled one.
            RadioChannelsUpdaterService.this.stopForeground(true);
            if (bmpAppIcon != null) {
                bmpAppIcon.recycle();
                bmpAppIcon = null;
            }
        }

    }// ForegroundTask

    /**
     * Runs the full refresh in order: check the network, download the region list, write it to the
     * provider, then schedule cleanup of channels with no region. finishCommand is reached only
     * when every step returns success and the thread has not been interrupted.
     */
    protected class AllRegionsUpdater extends ForegroundTask {

        private final Intent intent;

        public AllRegionsUpdater(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Stays false on every early return inside the try. The finally block still removes
            // the notification, but finishCommand is skipped.
            boolean success = false;
            try {
                if (!NetworkUtils.isNetworkAvailable(getContext())) return;
                // Unless the extra is true, the refresh waits for Wi-Fi. Returning here leaves
                // success false, so the command is not finished.
                if (!intent.getBooleanExtra(
                        EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false)
                        && !NetworkUtils.isWifiEnabled(getContext()))
                    return;

                startForeground(getString(R.string.msg__updating_channels));

                List<Region> regions = downloadRegions();
                // Null means a network, HTTP or parse failure. An empty list is not a failure: it
                // goes on as an empty batch.
                if (regions == null) return;
                if (!updateRegions(regions)) return;
                success = removeUnusedChannels();
            } finally {
                stopForeground();
            }

            // Interruption is checked after the work is done, so a cancelled task does not report
            // completion.
            if (success
                    && !Thread.currentThread().isInterrupted())
                finishCommand(intent);
        }// run()

        /**
         * Fetches the regions for the app's country code, which comes from a string resource. It
         * authenticates with HTTP Basic credentials from ApiCredentials and adds the header pairs
         * listed in ApiCredentials.REQUEST_PROPERTIES. The body must be a JSON object whose first
         * member is "data", an array that Gson maps element by element to Region. The method
         * returns null on a non-200 status, an empty object, or a different first member
         * (endObject then throws on the unread value, and the catch turns that into null). It also
         * returns null on any I/O or parse error.
         */
        private List<Region> downloadRegions() {
            final Uri uri = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(String.format("%s:%d",
                            "api.service.example", 443))
                    .encodedPath("/api/regions")
                    .appendQueryParameter("cc",
                            getString(R.string.web_service__country_code))
                    .build();
            HttpURLConnection conn = null;
            try {
                conn = NetworkUtils.openConnection(uri.toString());
                // NO_WRAP keeps the base64 text on a single line. The default flags would append a
                // line break, which would corrupt the header value.
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(String.format("%s:%s",
                        "client@service.example", new String(ApiCredentials.PASSWORD)).getBytes(),
                        Base64.NO_WRAP));
                final String[][] headers = ApiCredentials.REQUEST_PROPERTIES;
                // Each entry is a two-element {name, value} pair and is set as a request header.
                for (final String[] rqProp : headers)
                    conn.setRequestProperty(rqProp[0], rqProp[1]);
                try {
                    conn.connect();

                    final int responseCode = conn.getResponseCode();
                    // Only 200 counts as success. Any other status, including other 2xx codes, is
                    // logged at debug level and yields null.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            break;

                        default:
                            Log.d("RUY_CFAAA4A0", TAG + "#downloadRegions() >> responseCode=" + responseCode);
                            return null;
                    }

                    final JsonReader jsonReader
                            = new JsonReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        jsonReader.beginObject();
                        if (jsonReader.hasNext()) {
                            if ("data".equals(jsonReader.nextName())) {
                                // Each fromJson call consumes one array element from the open
                                // reader, so regions are parsed as a stream and the whole body is
                                // never buffered.
                                final List<Region> retVal = new ArrayList<>();
                                final Gson gson = new Gson();
                                jsonReader.beginArray();
                                while (jsonReader.hasNext())
                                    retVal.add(gson.fromJson(jsonReader, Region.class));
                                jsonReader.endArray();

                                // Returning here skips endObject, so members after "data" are
                                // never read. The enclosing finally blocks still close the reader
                                // and disconnect.
                                return retVal;
                            }
                        }
                        jsonReader.endObject();
                    } finally {
                        jsonReader.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
            }

            return null;
        }// downloadRegions()

        /**
         * Updates regions.
         *
         * @return {@code true} on success.<br>
         * {@code false} on failure.
         */
        private boolean updateRegions(List<Region> regions) {
            boolean success = false;

            final Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RegionsTable.class);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for (Region region : regions) {
                int subChannelCount;
                try {
                    // radios arrives as text. Null or empty counts as 0, a numeric string such as
                    // "12" gives 12, and anything unparsable such as "12a" is logged and also
                    // stored as 0. One bad count therefore never drops the whole region.
                    subChannelCount = !TextUtils.isEmpty(region.radios)
                            ? Integer.parseInt(region.radios) : 0;
                } catch (Throwable t) {
                    Log.e("RUY_CFAAA4A0", t.getMessage(), t);
                    subChannelCount = 0;
                }

                // Each region becomes one insert keyed by the server id as _id, sent to a URI that
                // carries the replace query flag. last_update is written as 0, which makes
                // RegionUpdater treat the region as not yet fetched and download its channels on
                // its next run.
                operations.add(
                        OperationBuilders.insert(uri.buildUpon()
                                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                        ProviderUris.TRUE)
                                .build())
                                .withValue("_id", region.id)
                                .withValue("display_name", region.name)
                                .withValue("last_update", 0L)
                                .withValue("sub_channel_count", subChannelCount)
                                .build());
            }

            try {
                // All inserts reach the provider in one applyBatch call. If it throws, the
                // preference timestamp is not written and success stays false.
                getContentResolver().applyBatch(uri.getAuthority(), operations);

                // Records the refresh time in app preferences. RegionUpdater.updateChannels writes
                // the same preference after its own batch.
                AppPrefs.setChannelsLastUpdate(getContext(), System.currentTimeMillis());

                success = true;
            } catch (Throwable t) {
                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
            }

            return success;
        }// updateRegions()

        /**
         * Finds channels whose region_id has no matching row in regions and schedules removal of
         * those channels, their stream URL rows and their local logo files. The work is handed to
         * other services, so true means the removal was scheduled. True is also returned when
         * there was nothing to remove (a null or empty cursor); it does not mean the deletions
         * have finished.
         */
        private boolean removeUnusedChannels() {
            boolean success = false;

            final Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsTable.class);
            // The joined tokens form a complete SELECT statement, not a WHERE clause. It is passed
            // as the selection of a query whose URI carries the use_raw_sql flag.
            final String sql = TextJoiner.join(new Object[]{
                    "SELECT",
                    "_id",
                    ',',
                    "channel_id",
                    ',',
                    "local_image_file",
                    "FROM",
                    "radio_channels",
                    "WHERE",
                    "region_id",
                    "NOT",
                    "IN",
                    '(',
                    "SELECT",
                    "_id",
                    "FROM",
                    "regions",
                    ')'});
            Cursor cursor = getContentResolver().query(uri.buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                            ProviderUris.TRUE)
                    .build(), null, sql, null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        final ArrayList<ContentProviderOperation> deleteChannelsOperations
                                = OperationBuilders.toList();
                        final List<CharSequence> localFiles = new ArrayList<>();
                        // Builds the channel_urls selection row by row. For channel_id values 7
                        // and 9, the code appends "7," and then "9)", closing the parenthesis on
                        // the cursor's last row.
                        final StringBuilder arrayChannelIdBuilder = new StringBuilder(
                                TextJoiner.join(new Object[]{
                                        "channel_id",
                                        "IN",
                                        '('}));
                        final int colIndex_id = cursor.getColumnIndex("_id");
                        final int colIndex_channelId = cursor.getColumnIndex("channel_id");
                        final int colIndex_localImageFile
                                = cursor.getColumnIndex("local_image_file");
                        // The loop runs after moveToFirst succeeded, so each row, including the
                        // first, is visited exactly once.
                        do {
                            final long _id = cursor.getLong(colIndex_id);
                            final String localImageFile = cursor.getString(colIndex_localImageFile);
                            deleteChannelsOperations.add(
                                    OperationBuilders.delete(ContentUris.withAppendedId(uri, _id)).build());
                            arrayChannelIdBuilder.append(Long.toString(cursor.getLong(colIndex_channelId)))
                                    .append(cursor.isLast() ? ')' : ',');
                            // Only non-empty paths go to the file cleaner. Channels with no stored
                            // logo still have their rows deleted.
                            if (!TextUtils.isEmpty(localImageFile))
                                localFiles.add(localImageFile);
                        } while (cursor.moveToNext());

                        final String authority = uri.getAuthority();

                        // Deletes every channel_urls row whose channel_id appears in the built
                        // list. It is created before the channel-row request so it can be attached
                        // to that request as a post pending intent.
                        final PendingIntent deleteChannelUrls
                                = CPOExecutor.Builder.create(getContext(), UUID.randomUUID().toString(), authority)
                                .addOperations(OperationBuilders.deleteWithSelection(
                                        ProviderUris.buildUri(getContext(), RadioChannelsProvider.class,
                                                ChannelUrlsTable.class),
                                        arrayChannelIdBuilder.toString()).build())
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Runs the queued deletes of channel rows by _id, and carries
                        // deleteChannelUrls as its post pending intent.
                        final PendingIntent deleteChannels
                                = CPOExecutor.Builder.create(getContext(), UUID.randomUUID().toString(), authority)
                                .addOperations(deleteChannelsOperations)
                                .<CPOExecutor.Builder>addPostPendingIntents(deleteChannelUrls)
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The chain starts at the file cleaner. It is given the logo paths and
                        // carries deleteChannels, which in turn carries deleteChannelUrls, so all
                        // three steps run as separate service requests and not on this thread.
                        TempFilesCleanerService.CleanerRequestBuilder.create(getContext())
                                .setPaths(localFiles)
                                .addPostPendingIntents(deleteChannels)
                                .startService();
                    }

                    // Also reached when the cursor has no rows, because an empty result means
                    // there is nothing to remove.
                    success = true;
                } catch (Throwable t) {
                    Log.e("RUY_CFAAA4A0", t.getMessage(), t);
                } finally {
                    cursor.close();
                }
            else
                success = true;

            return success;
        }

    }// AllRegionsUpdater

    /**
     * Replaces all channels of one region with a fresh download. The region comes from
     * EXTRA_REGION_ID, which is -1 when absent. The download happens only when the region row's
     * last_update is 0 or less. If the region was already stamped or has no row, success stays
     * false and finishCommand is skipped.
     */
    protected class RegionUpdater extends ForegroundTask {

        private final Intent intent;
        private final long regionId;

        public RegionUpdater(Intent intent) {
            this.intent = intent;
            regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
        }

        @Override
        public void run() {
            boolean success = false;
            final Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class,
                    RegionsTable.class, regionId);
            // Reads the single region row by its id. A null or empty cursor ends the task without
            // touching the network.
            final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final long lastUpdate
                            = cursor.getLong(cursor.getColumnIndex("last_update"));
                    // The network checks come after the last_update test, so a region that is
                    // already up to date never needs a connection.
                    if (lastUpdate <= 0) {
                        if (!NetworkUtils.isNetworkAvailable(getContext())) return;
                        if (!intent.getBooleanExtra(
                                EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false)
                                && !NetworkUtils.isWifiEnabled(getContext()))
                            return;
                        final String regionDisplayName
                                = cursor.getString(cursor.getColumnIndex("display_name"));
                        // The notification text is a formatted string that includes the region's
                        // display name.
                        startForeground(getString(R.string.pmsg__updating_channels_x, regionDisplayName));
                        List<Channel> channels = downloadChannels();
                        // updateChannels runs only when the download produced a list. An empty
                        // list still goes through and clears the region's existing channels.
                        success = channels != null && updateChannels(channels);
                    }
                }
            } finally {
                // Closes the cursor on every path, including the early returns from the network
                // checks above.
                if (cursor != null)
                    cursor.close();
                stopForeground();
            }

            if (success && !Thread.currentThread().isInterrupted())
                finishCommand(intent);
        }//run()

        /**
         * Uses the same request and response handling as downloadRegions, with a second query
         * parameter, region, set to regionId (for example "-1" when the extra was missing). It
         * returns null on any non-200 status, an unexpected body or an exception.
         */
        private List<Channel> downloadChannels() {
            final Uri uri = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(String.format("%s:%d",
                            "api.service.example", 443))
                    .encodedPath("/api/radios")
                    .appendQueryParameter("cc",
                            getString(R.string.web_service__country_code))
                    .appendQueryParameter("region",
                            Long.toString(regionId))
                    .build();
            HttpURLConnection conn = null;
            try {
                conn = NetworkUtils.openConnection(uri.toString());
                // Same Basic authorization header as the region download; NO_WRAP keeps the value
                // on one line.
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(String.format("%s:%s",
                        "client@service.example", new String(ApiCredentials.PASSWORD)).getBytes(),
                        Base64.NO_WRAP));
                final String[][] headers = ApiCredentials.REQUEST_PROPERTIES;
                for (final String[] rqProp : headers)
                    conn.setRequestProperty(rqProp[0], rqProp[1]);
                try {
                    conn.connect();

                    final int responseCode = conn.getResponseCode();
                    // Any status other than 200 is logged at debug level and ends the download
                    // with null.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            break;

                        default:
                            Log.d("RUY_CFAAA4A0", TAG + "#downloadChannels() >> responseCode=" + responseCode);
                            return null;
                    }

                    final JsonReader jsonReader
                            = new JsonReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        jsonReader.beginObject();
                        if (jsonReader.hasNext()) {
                            if ("data".equals(jsonReader.nextName())) {
                                final List<Channel> retVal = new ArrayList<>();
                                final Gson gson = new Gson();
                                jsonReader.beginArray();
                                while (jsonReader.hasNext())
                                    retVal.add(gson.fromJson(jsonReader, Channel.class));
                                jsonReader.endArray();

                                return retVal;
                            }
                        }
                        jsonReader.endObject();
                    } finally {
                        jsonReader.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
            }

            return null;
        }// downloadChannels()

        /**
         * Gets all channel identifiers of this region whose {@code favorite} is {@code 1}.
         *
         * @return the {@code List} of all favorite channel identifiers, or empty list if nothing found.
         */
        private List<Long> getAllFavoriteChannelIds() {
            // Returns a mutable ArrayList because updateChannels removes ids from it as it matches
            // them.
            final List<Long> retVal = new ArrayList<>();

            final Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsTable.class);
            // The WHERE clause is joined from the tokens favorite = 1 AND region_id = regionId, so
            // only this region's favorite rows are read.
            final Cursor cursor = getContentResolver().query(uri,
                    new String[]{"channel_id"},
                    TextJoiner.join(new Object[]{"favorite", '=', 1,
                            "AND",
                            "region_id", '=', regionId}),
                    null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        final int colIndex
                                = cursor.getColumnIndex("channel_id");
                        do {
                            retVal.add(cursor.getLong(colIndex));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

            return retVal;
        }// getAllFavoriteChannelIds()

        /**
         * Updates region channels.
         *
         * @return {@code true} on success.<br>
         * {@code false} on failure.
         */
        private boolean updateChannels(List<Channel> channels) {
            boolean success = false;

            // Favorites are read before the batch below deletes the region's rows. This lets the
            // flag be copied onto the reinserted channels by matching channel_id.
            final List<Long> favoriteChannelIds
                    = getAllFavoriteChannelIds();

            final String authority = SimpleProvider.getAuthority(getContext(), RadioChannelsProvider.class);
            final Uri radioChannelsUri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsTable.class);
            final Uri channelUrlsUri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class,
                    ChannelUrlsTable.class);

            final ArrayList<ContentProviderOperation> operations = OperationBuilders.toList();

            // Queues a delete for each current channel row of the region and for its URL rows.
            // These deletes come before the inserts in the same operations list, so the provider
            // applies them first.
            final Cursor cursor = getContentResolver().query(radioChannelsUri,
                    new String[]{"_id", "channel_id"},
                    TextJoiner.join(new Object[]{"region_id", '=', regionId}),
                    null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        final int colIndex_id = cursor.getColumnIndex("_id");
                        final int colIndex_channelId = cursor.getColumnIndex("channel_id");
                        do {
                            long _id = cursor.getLong(colIndex_id);
                            long channelId = cursor.getLong(colIndex_channelId);

                            operations.add(
                                    OperationBuilders.delete(
                                            ContentUris.withAppendedId(radioChannelsUri, _id))
                                            .build());
                            // URL rows are matched by channel_id, the server's channel id, not by
                            // the channel row's _id.
                            operations.add(
                                    OperationBuilders.deleteWithSelection(
                                            channelUrlsUri,
                                            TextJoiner.join(new Object[]{
                                                    "channel_id", '=', channelId}))
                                            .build());
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

            @SuppressLint("SimpleDateFormat")
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (final Channel channel : channels) {
                final long createdAt, updatedAt;
                // A channel whose created_at or updated_at is null or does not match the pattern
                // is logged and left out entirely, including all its URLs.
                try {
                    createdAt = dateFormat.parse(channel.created_at).getTime();
                    updatedAt = dateFormat.parse(channel.updated_at).getTime();
                } catch (Throwable t) {
                    Log.e("RUY_CFAAA4A0", t.getMessage(), t);
                    continue;
                }

                // channel.id is a long, so contains boxes it to a Long, and remove resolves to
                // remove(Object) because a long never converts to remove(int). Removing the match
                // means a duplicate id later in the response is inserted as not a favorite. For
                // example, with favorites [5] and channel 5 listed twice, the first copy gets 1
                // and the second gets 0.
                final boolean favorite = favoriteChannelIds.contains(channel.id);
                if (favorite)
                    favoriteChannelIds.remove(channel.id);

                operations.add(
                        OperationBuilders.insert(radioChannelsUri)
                                .withValue("channel_id", channel.id)
                                .withValue("display_name", channel.name)
                                .withValue("dial", channel.dial)
                                .withValue("logo_uri", channel.logo)
                                .withValue("region_id",
                                        Long.parseLong(channel.region_id))
                                .withValue("created_at", createdAt)
                                .withValue("updated_at", updatedAt)
                                .withValue("favorite", favorite ? 1 : 0)
                                .build());

                // item_order ranks a channel's URLs. With a main url and two streamings the orders
                // are 0, 1 and 2. Without a main url the streamings start at 0.
                int streamingIndex = 0;

                if (!TextUtils.isEmpty(channel.url)) {
                    operations.add(
                            OperationBuilders.insert(channelUrlsUri)
                                    .withValue("channel_id", channel.id)
                                    .withValue("url", channel.url)
                                    .withValue("type", channel.type)
                                    .withValue("item_order", streamingIndex)
                                    .build());
                    streamingIndex++;// 1
                }

                if (channel.streamings != null)
                    for (final Streaming streaming : channel.streamings) {
                        operations.add(
                                OperationBuilders.insert(channelUrlsUri)
                                        .withValue("channel_id", channel.id)
                                        .withValue("url", streaming.url)
                                        .withValue("type", streaming.type)
                                        .withValue("item_order", streamingIndex)
                                        .build());
                        streamingIndex++;
                    }
            }// for (Channel)

            // Queued last so it follows the channel inserts in the batch. Once the timestamp is
            // stored, later RegionUpdater runs for this region skip the download until
            // AllRegionsUpdater writes 0 again.
            operations.add(
                    OperationBuilders.update(ProviderUris.buildUri(getContext(),
                            RadioChannelsProvider.class, RegionsTable.class, regionId))
                            .withValue("last_update", System.currentTimeMillis())
                            .build());

            try {
                // One applyBatch call carries the deletes, the inserts and the timestamp. If it
                // throws, nothing after it runs, and no logo download is started.
                getContentResolver().applyBatch(authority, operations);

                AppPrefs.setChannelsLastUpdate(getContext(), System.currentTimeMillis());

                // The cleaner request carries the same tag that LogosDownloader passes to
                // TempFileProvider.createTempFile. The tag is also appended to the intent's data
                // path, so this request's intent data differs from cleaner intents that lack that
                // path segment.
                final TempFilesCleanerService.CleanerRequestBuilder cleanerBuilder = TempFilesCleanerService.CleanerRequestBuilder.create(getContext())
                        .setTag("e3561732-39d8-4887-8eb2-84f06046262f");
                cleanerBuilder.getIntent().setData(cleanerBuilder.getIntent().getData().buildUpon()
                        .appendPath("e3561732-39d8-4887-8eb2-84f06046262f").build());
                // The cleaner's post pending intent starts LogosDownloader for the same region. It
                // passes on the network setting this update received, so a Wi-Fi-only update leads
                // to a Wi-Fi-only logo download.
                cleanerBuilder.addPostPendingIntents(
                        IntentBuilder.newLogosDownloader(getContext(), regionId)
                                .setUpdateOnAllAvailableNetworks(
                                        intent.getBooleanExtra(
                                                EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false))
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                cleanerBuilder.start();

                success = true;
            } catch (Throwable t) {
                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
            }

            return success;
        }// updateChannels()

    }// RegionUpdater

    /**
     * Downloads the logo of each channel in one region into a tagged temporary file and stores the
     * file path in local_image_file. Unlike the other two tasks, it calls finishCommand whether or
     * not any download happened, and skips it only when the thread was interrupted.
     */
    protected class LogosDownloader extends ForegroundTask {

        private static final int MAX_BUF_SIZE = 8192;// 1024 * 8
        /**
         * Equals 1,048,576 bytes. The check runs after each write and uses >=, so a logo of
         * exactly this size is already rejected.
         */
        private static final int MAX_FILE_SIZE = (1024 * 1024);// 1,024 * 1,024 * 1
        /**
         * Milliseconds that may pass between provider batch writes while logos are still
         * downloading.
         */
        private static final long OPERATIONS_FLUSH_TIMEOUT = 3000;// 3sec

        private final Intent intent;
        private final long regionId;

        public LogosDownloader(Intent intent) {
            this.intent = intent;
            // -1 when the extra is absent; the query below then matches rows whose region_id is
            // -1.
            regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
        }

        @Override
        public void run() {
            try {
                if (!NetworkUtils.isNetworkAvailable(getContext())) return;
                if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false) &&
                        !NetworkUtils.isWifiEnabled(getContext()))
                    return;

                startForeground(getString(R.string.msg__downloading_channel_logos));

                downloadLogos();
            } finally {
                stopForeground();

                // Sits in the finally block, so it is reached after the early network returns and
                // after failures inside downloadLogos too.
                if (!Thread.currentThread().isInterrupted())
                    finishCommand(intent);
            }
        }// run()

        private void downloadLogos() {
            final Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsTable.class);
            // Reads only _id and logo_uri for the region's channel rows; each row with a logo URI
            // is downloaded in turn.
            final Cursor cursor = getContentResolver().query(uri,
                    new String[]{"_id", "logo_uri"},
                    TextJoiner.join(new Object[]{"region_id", '=', regionId}),
                    null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        final int colIndex_id = cursor.getColumnIndex("_id");
                        final int colIndex_logoUri = cursor.getColumnIndex("logo_uri");

                        HttpURLConnection conn;
                        File file;
                        OutputStream fos;
                        InputStream is;
                        String strLogoUri;

                        // Time of the last batch write, used with OPERATIONS_FLUSH_TIMEOUT to
                        // decide when the queued updates are sent.
                        long operationsFlushedWhen = System.currentTimeMillis();

                        do {
                            strLogoUri = cursor.getString(colIndex_logoUri);
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // row is skipped, not retried.
                            if (TextUtils.isEmpty(strLogoUri))
                                continue;

                            // Every logo file gets the same tag that the cleaner request in
                            // updateChannels uses. A null file ends the loop, and the updates
                            // queued so far are still written by the trailing flush.
                            file = TempFileProvider.createTempFile(getContext(), Long.MAX_VALUE, "e3561732-39d8-4887-8eb2-84f06046262f");
                            if (file == null) break;

                            try {
                                conn = NetworkUtils.openConnection(strLogoUri);
                                try {
                                    conn.connect();

                                    // 206 Partial Content is accepted in the same way as 200. Any
                                    // other status skips the row through continue, and the
                                    // enclosing finally still disconnects.
                                    switch (conn.getResponseCode()) {
                                        case HttpURLConnection.HTTP_PARTIAL: // fall through
                                        case HttpURLConnection.HTTP_OK:
                                            break;

                                        default:
                                            continue;
                                    }

                                    fos = new BufferedOutputStream(new FileOutputStream(file));
                                    try {
                                        is = conn.getInputStream();

                                        final byte[] buf = new byte[MAX_BUF_SIZE];
                                        int read, downloadedSize = 0;
                                        // Copies the body in chunks of up to MAX_BUF_SIZE bytes
                                        // until read returns -1. Going past the size cap throws,
                                        // and the catch below deletes the partial file.
                                        while ((read = is.read(buf)) >= 0) {
                                            fos.write(buf, 0, read);
                                            downloadedSize += read;
                                            if (downloadedSize >= MAX_FILE_SIZE)
                                                throw new IllegalArgumentException(String.format(
                                                        "%s >> file size exceeds max size allowed "
                                                                + "(%,d bytes)",
                                                        strLogoUri, MAX_FILE_SIZE));
                                        }// while

                                        // The update is queued only after the whole body has been
                                        // written. It targets the channel row whose _id the cursor
                                        // is currently on.
                                        operations.add(OperationBuilders.update(
                                                ContentUris.withAppendedId(uri, cursor.getLong(colIndex_id)))
                                                .withValue("local_image_file",
                                                        file.getAbsolutePath())
                                                .build());

                                        // While remote logos are downloaded,
                                        // flush operations if timed-out.
                                        if (System.currentTimeMillis() - operationsFlushedWhen
                                                >= OPERATIONS_FLUSH_TIMEOUT
                                                // Also, we need to check if the cursor reached its
                                                // last row, if yes, flush all.
                                                || cursor.isLast()) {
                                            // As an example, if downloads finish 1 s, 2 s and 3.5
                                            // s after the last flush, the first two updates wait
                                            // and all three are written together when the third
                                            // completes.
                                            getContentResolver().applyBatch(uri.getAuthority(), operations);
                                            operations.clear();
                                            operationsFlushedWhen = System.currentTimeMillis();
                                        }
                                    } catch (Throwable e) {
                                        Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                                        // the flush failed after this file's update was queued: drop it with the file
                                        if (!operations.isEmpty() && operations.get(operations.size() - 1).getUri()
                                                .equals(ContentUris.withAppendedId(uri, cursor.getLong(colIndex_id))))
                                            operations.remove(operations.size() - 1);
                                        TempFileProvider.deleteTempFile(getContext(), file);
                                    } finally {
                                        if (fos != null)
                                            fos.close();
                                    }
                                } finally {
                                    conn.disconnect();
                                }
                            } catch (Throwable t) {
                                // Catches connection failures and errors raised while closing the
                                // stream. The loop then moves on to the next row.
                                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
                            }
                        } while (cursor.moveToNext());

                        // Flushes operations left over when the last rows were skipped or failed.
                        if (!operations.isEmpty())
                            try {
                                getContentResolver().applyBatch(uri.getAuthority(), operations);
                            } catch (Throwable t) {
                                Log.e("RUY_CFAAA4A0", t.getMessage(), t);
                            }
                    }
                } finally {
                    cursor.close();
                }
        }// downloadLogos()

    }// LogosDownloader

    /**
     * Builds start intents aimed at this service with one of the three actions. The region-level
     * factories also put EXTRA_REGION_ID, and callers may add the network extra before building.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority(TAG).build();

        public static IntentBuilder newAllRegionsUpdater(Context context) {
            // The all-regions action needs no region id, so only the action is set.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS, null);
        }

        public static IntentBuilder newRegionUpdater(Context context, long regionId) {
            return new IntentBuilder(context, ACTION_UPDATE_REGION, null).setRegionId(regionId);
        }

        public static IntentBuilder newLogosDownloader(Context context, long regionId) {
            return new IntentBuilder(context, ACTION_DOWNLOAD_LOGOS, null).setRegionId(regionId);
        }

        private IntentBuilder(Context context, String action, Uri uri) {
            super(context, RadioChannelsUpdaterService.class, action, uri);
        }

        /**
         * The cast is unchecked and returns this typed as whatever type the call site infers. A
         * mismatched target type fails with a ClassCastException at that call site.
         */
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean update) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, update);
            return (T) this;
        }

        public <T extends IntentBuilder> T setRegionId(long regionId) {
            getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return (T) this;
        }

    }// IntentBuilder

    /**
     * TAG holds the class's fully qualified name, so this value is
     * "app.services.RadioChannelsUpdaterService.UPDATE_ALL_REGIONS". The same prefix is used for
     * the other actions and extras.
     */
    public static final String ACTION_UPDATE_ALL_REGIONS
            = RadioChannelsUpdaterService.TAG + ".UPDATE_ALL_REGIONS";

    public static final String ACTION_UPDATE_REGION = RadioChannelsUpdaterService.TAG + ".UPDATE_REGION";

    public static final String ACTION_DOWNLOAD_LOGOS
            = RadioChannelsUpdaterService.TAG + ".DOWNLOAD_LOGOS";

    /**
     * {@code boolean} extra. If {@code true}, the update runs on any available network.
     */
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS
            = RadioChannelsUpdaterService.TAG + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * This is {@code long} extra, the region row-ID.
     */
    public static final String EXTRA_REGION_ID = RadioChannelsUpdaterService.TAG + ".REGION_ID";

    /**
     * Represents a region.
     */
    private static class Region {

        /**
         * Identifier.
         */
        public long id;

        /**
         * Display name.
         */
        public String name;

        /**
         * Number of radio channels.
         */
        public String radios;

    }// Region

    /**
     * Represents a channel.
     */
    private static class Channel {

        /**
         * Identifier.
         */
        public long id;

        /**
         * The channel name.
         */
        public String name;

        /**
         * Dial.
         */
        public String dial;

        /**
         * The radio channel icon.
         */
        public String logo;

        /**
         * The region it belongs.
         */
        public String region_id;

        /**
         * Main radio channel streaming URL.
         */
        public String url;

        /**
         * Main radio channel streaming type.
         */
        public String type;

        /**
         * All the streamings the radio channel may have.
         */
        public List<Streaming> streamings;

        /**
         * When record was created. Format {@code "yyyy-MM-dd HH:mm:ss"}
         */
        public String created_at;

        /**
         * When record was updated. Format {@code "yyyy-MM-dd HH:mm:ss"}
         */
        public String updated_at;

    }// Channel

    /**
     * Represents a streaming. Used in {@link Channel}.
     */
    private static class Streaming {

        /**
         * Streaming type.
         */
        public String type;

        /**
         * Streaming URL.
         */
        public String url;

    }// Streaming

}
