/*
 * Drives the home-screen schedule widget. onUpdate binds each widget's list to
 * ScheduleWidgetService and attaches the item-click template and the refresh button. Besides the
 * standard widget broadcasts, onReceive handles two custom actions. A clicked course row opens its
 * URL in a viewer, while a refresh, a user unlock or sendUpdateIntent reloads the list data and
 * rebinds the listed widgets. The ids of the widgets to refresh travel in the "ids" extra.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import cl.lanrimex.ing.adi.ucursos.R;

/**
 * Provider para manejar el widget
 */
public class ScheduleWidgetProvider extends AppWidgetProvider{

    /**
     * Action of the list's click template; the row's fill-in intent supplies the URL under
     * EXTRA_CURSO_URL_ID.
     */
    protected static final String SCHEDULE_CLICKED    = "Do\u00f1ihue_WIDGET_SCHEDULE_CLICKED";
    protected static final String EXTRA_CURSO_URL_ID    = "Do\u00f1ihue_WIDGET_CURSO_ID";
    /**
     * onReceive only opens URLs that start with this prefix.
     */
    protected static final String CURSO_URL_BASE    = "https://portal.example/";

    /**
     * Actualiza cada widget
     * @param context context.
     * @param appWidgetManager AppWidgetManager.
     * @param appWidgetIds Instancia del widget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One pending intent serves every widget and carries all their ids under "ids". Its action
        // is DATA_UPDATED, so the refresh button is handled by the reload branch of onReceive.
        final PendingIntent refreshPendingIntent = getPendingSelfIntent(context, DATA_UPDATED,
                appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class)));


        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = updateWidgetListView(context, appWidgetId);
            final Intent onClickIntent = new Intent(context, ScheduleWidgetProvider.class).setAction(SCHEDULE_CLICKED);
            // The template is the same broadcast for every widget; the clicked row's fill-in
            // intent adds the course URL.
            final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.schedule_list_view, onClickPendingIntent);
            views.setOnClickPendingIntent(R.id.widget_refresh_button, refreshPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Action shared by the refresh button and sendUpdateIntent.
     */
    protected static final String DATA_UPDATED = "Do\u00f1ihue_WIDGET_UPDATE";

    /**
     * Metodo al ser clickeado el widget.
     * @param context
     * @param intent Representa la operación
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts, such as APPWIDGET_UPDATE
        // to onUpdate.
        super.onReceive(context, intent);
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        if (SCHEDULE_CLICKED.equals(intent.getAction())) {
            final String cursoUrl = intent.getStringExtra(EXTRA_CURSO_URL_ID);
            // A missing URL, or one outside the course base address, is ignored rather than
            // opened.
            if (cursoUrl == null || !cursoUrl.startsWith(CURSO_URL_BASE)) {
                return;
            }

            Intent intentOpenCursoUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(cursoUrl));
            // A broadcast receiver's context has no task of its own, so the activity must start in
            // a new task.
            intentOpenCursoUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentOpenCursoUrl);

        }

        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ||
                DATA_UPDATED.equals(intent.getAction()) ) {
            int[] appWidgetIds = intent.getIntArrayExtra("ids");
            // Notifying the list makes each widget's factory run onDataSetChanged and re-query the
            // events, and onUpdate then rebinds the views.
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.schedule_list_view);
            Toast.makeText(context, "Widget de Horario actualizado.", Toast.LENGTH_SHORT).show();
            this.onUpdate(context, mgr, appWidgetIds);
        }
    }


    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_schedule);

        Intent svcIntent = new Intent(context, ScheduleWidgetService.class);

        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are compared, so encoding the intent, widget id
        // included, into its data keeps each widget's adapter intent distinct.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.schedule_list_view, svcIntent);

        return remoteViews;
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int[] appWidgetIds) {
        // getClass() targets the running provider class, so a subclass receives its own
        // broadcasts.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra("ids", appWidgetIds);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras, so the ids stay current.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Se actualiza la información a toda instancia del widget.
     * @param context context.
     */
    public static void sendUpdateIntent(Context context)
    {
        ComponentName componentName = new ComponentName(context, ScheduleWidgetProvider.class);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        // Explicit broadcast to the provider, handled by the reload branch of onReceive with every
        // current widget id.
        Intent updateIntent = new Intent(context, ScheduleWidgetProvider.class);
        updateIntent.setAction(DATA_UPDATED);
        updateIntent.putExtra("ids", ids);
        context.sendBroadcast(updateIntent);
    }
}
