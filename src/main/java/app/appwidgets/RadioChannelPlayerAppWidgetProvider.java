/*
 * App widget provider that hands widget refreshes to the updater service and, when widgets are
 * removed, clears their stored channel settings in one batched provider operation.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider {

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // All widget ids from this update travel in a single service intent rather than one intent
        // per widget.
        RadioChannelPlayerAppWidgetsUpdaterService.WidgetIntentBuilder
                .createForWidgets(context, appWidgetIds)
                .start();
    }//onUpdate()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Clear settings.
        final CPOExecutor.Builder builder = CPOExecutor.Builder.create(context, null, SimpleProvider.getAuthority(context, AppWidgetsSettings.class));
        // Clear operations for every deleted widget are collected in one builder and run together
        // by start(); an empty id array starts a builder with no operations.
        for (int appWidgetId : appWidgetIds) {
            builder.addOperations(AppWidgetsSettings.clearChannelSettings(context, appWidgetId));
        }
        builder.start();
    }//onDeleted()

}//RadioChannelPlayerAppWidgetProvider
