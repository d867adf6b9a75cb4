/*
 * Tests the schedule widget. Its RemoteViewsFactory, fed from the events provider, must list this
 * week's remaining class blocks under Spanish weekday headers, each block carrying its course page
 * URL. The widget provider must bind its refresh button and list, show a toast after an update
 * broadcast, and open a clicked URL only when it starts with CURSO_URL_BASE. Rows are rendered by
 * applying each RemoteViews to a throwaway FrameLayout and reading its TextViews, and the click
 * URL is taken from the views' recorded actions by reflection.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Code, room and channel all come from the hash, so hash "2" gives code MA2, room "Sala 2" and
     * channel "2026.1.MA2", which the expected URL path "2026/1/MA2" mirrors; the date is
     * formatted as yyyy-MM-dd in the default locale.
     */
    private void insertEvent(String hash, Calendar day, int dayOfWeek, String start, String end, String title) {
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("title", title);
        values.put("type", "Cátedra");
        values.put("code", "MA" + hash);
        values.put("rooms", "Sala " + hash);
        values.put("channel", "2026.1.MA" + hash);
        values.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime()));
        values.put("day_of_week", dayOfWeek);
        values.put("start_time_str", start);
        values.put("end_time_str", end);
        context.getContentResolver().insert(EventsContentProvider.CONTENT_URI, values);
    }

    /** The texts that a row shows, and its click URL. */
    private String row(RemoteViews views) throws Exception {
        // Headers render as a bare TextView and return their text; block rows are layouts whose
        // three texts and click URL are joined with " | ".
        View view = views.apply(context, new FrameLayout(context));
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // RemoteViews keeps the fill-in intent to itself outside a real collection host
        Intent fillIn = null;
        // If several SetOnClickResponse actions exist, the last one wins; if none exists, fillIn
        // stays null and the return line throws NullPointerException.
        for (Object action : (List<?>) field(RemoteViews.class, "mActions").get(views)) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                Object response = field(action.getClass(), "mResponse").get(action);
                fillIn = (Intent) field(response.getClass(), "mFillIntent").get(response);
            }
        }
        return text(view, R.id.schedule_code_and_name) + " | " + text(view, R.id.schedule_type_and_time) + " | "
                + text(view, R.id.schedule_where) + " | " + fillIn.getStringExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID);
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so each lookup names the
     * class that declares the field.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThisWeeksRemainingBlocksUnderDayHeaders() throws Exception {
        // Five blocks: one tomorrow, one late today, one that ended just after midnight today, one
        // today with empty times, and one eight days ahead; only the late one and tomorrow's are
        // expected to be listed. The 23:58 block is still ahead unless the test runs in the last
        // minutes of the day.
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar nextWeek = (Calendar) today.clone();
        nextWeek.add(Calendar.DAY_OF_MONTH, 8);
        insertEvent("4", tomorrow, 2, "08:30", "10:00", "Física");
        insertEvent("2", today, 1, "23:58", "23:59", "Cálculo");
        insertEvent("1", today, 1, "00:00", "00:01", "Ya terminó");
        insertEvent("3", today, 1, "", "", "Sin horario");
        insertEvent("5", nextWeek, 3, "08:30", "10:00", "La otra semana");

        // Header texts are full weekday names in Spanish, formatted from each event's date and not
        // from the day_of_week value passed in.
        SimpleDateFormat weekDay = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        List<String> expected = new ArrayList<>();
        expected.add(weekDay.format(today.getTime()));
        expected.add("MA2 - Cálculo | Cátedra de 23:58 a 23:59 | Sala 2 | https://portal.example/2026/1/MA2");
        // the week ends on Saturday
        if (today.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            expected.add(weekDay.format(tomorrow.getTime()));
            expected.add("MA4 - Física | Cátedra de 08:30 a 10:00 | Sala 4 | https://portal.example/2026/1/MA4");
        }

        // setupService builds the service, and onCreate is called by hand, as a widget host would
        // do, before any row is asked for.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ScheduleWidgetService.class)
                .onGetViewFactory(new Intent(context, ScheduleWidgetService.class));
        factory.onCreate();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) rows.add(row(factory.getViewAt(i)));
        assertEquals(expected, rows);
        // Asking for the index just past the last row returns null rather than throwing.
        assertNull(factory.getViewAt(factory.getCount()));
    }

    @Test
    public void widgetBindsItsViewsAndRefreshes() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget inflates the given layout and runs the provider's update, so the returned
        // view already carries the bound click listener and list.
        int widgetId = shadowOf(manager).createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertTrue(widget.findViewById(R.id.widget_refresh_button).hasOnClickListeners());
        assertTrue(widget.findViewById(R.id.schedule_list_view) != null);

        ShadowToast.reset();
        ScheduleWidgetProvider.sendUpdateIntent(context);
        // The broadcast is handled on the main looper; idling it lets the provider show its toast
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Widget de Horario actualizado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockClickOpensOnlyCoursePages() {
        ScheduleWidgetProvider provider = new ScheduleWidgetProvider();
        // The same intent is reused, so the second putExtra replaces the first URL.
        Intent click = new Intent(ScheduleWidgetProvider.SCHEDULE_CLICKED);
        provider.onReceive(context, click.putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, "https://elsewhere.example/x"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String url = ScheduleWidgetProvider.CURSO_URL_BASE + "2026/1/MA2";
        provider.onReceive(context, click.putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, url));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }
}
