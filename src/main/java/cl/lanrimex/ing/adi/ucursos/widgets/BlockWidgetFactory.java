/*
 * Supplies the rows of the schedule widget's list from the local events table. getData reads the
 * events from today to the coming Saturday and drops those that are incomplete, unparsable or
 * already finished. It also inserts a day header before the first kept event of each new weekday.
 * onCreate and onDataSetChanged both rebuild the shared blocks list this way. getViewAt renders
 * each entry with one of two layouts, and gives course rows a fill-in intent carrying the course
 * address, which the provider's click template completes.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Implementación del servicio para mostrar la lista con los cursos del horario.
 */
public class BlockWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Holds headers and course entries in display order; getData rebuilds it in place, and
     * getCount and getViewAt read it.
     */
    private final ArrayList<Block> blocks = new ArrayList<>();
    private Context context;

    public BlockWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    /**
     * Actualiza la lista cursos para mostrar en el widget.
     */
    private void getData() {
        blocks.clear();
        // SQLite's 'weekday 6' modifier moves the date forward to the next Saturday, or keeps it
        // if today is Saturday, so the window runs from today to the end of the week. Rows come
        // out ordered by day only, and the order within a day is left to the sort at the end.
        String sql = String.format(Locale.getDefault(),
                "SELECT * FROM %s AS e WHERE DATE(e.%s) BETWEEN DATE('now', 'localtime') AND DATE('now', 'localtime', 'weekday 6') ORDER BY DATE(e.%s) ASC",
                "events", "date", "date");
        Cursor cursor;
        // The factory may run while serving a call from the widget host, so the caller's identity
        // is cleared while the database is opened and queried, and restored in finally even if
        // opening fails.
        long identityToken = Binder.clearCallingIdentity();
        try {
            SQLiteOpenHelper dbHelper = DBHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, null);
        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }

        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Day names are always formatted in Spanish, whatever the device locale.
        SimpleDateFormat fdw = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        Date currentDateTime = new Date();
        // Last weekday that received a header; starting at -1 makes the first kept event always
        // open a new day, since kept weekdays are at least 1.
        int weekDay = -1;

        while (cursor.moveToNext()) {
            String dateStr = cursor.getString(cursor.getColumnIndex("date"));
            String startTimeStr = cursor.getString(cursor.getColumnIndex("start_time_str"));
            String endTimeStr = cursor.getString(cursor.getColumnIndex("end_time_str"));
            int dayOfWeek = cursor.getInt(cursor.getColumnIndex("day_of_week"));

            // Rows missing a date or either time, or with a weekday below 1, are skipped silently,
            // as are rows whose dates fail to parse below.
            if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(startTimeStr) || TextUtils.isEmpty(endTimeStr) || dayOfWeek < 1) {
                continue;
            }
            String startDateTimeStr = dateStr + " " + startTimeStr;
            String endDateTimeStr = dateStr + " " + endTimeStr;

            Date date, start, end;
            Date dayStart;
            try {
                date = fd.parse(dateStr);
                start = ft.parse(startDateTimeStr);
                end = ft.parse(endDateTimeStr);
                // Midnight of the event's day gives the header a time for the final sort.
                dayStart = ft.parse(dateStr + " 00:00");
            } catch (ParseException e) {
                continue;
            }

            // An event is dropped only once the current moment is past its end, so one in progress
            // still shows.
            if (currentDateTime.compareTo(end) > 0) continue;

            // Headers are added only when the weekday number grows. Trace: kept events on days 3,
            // 3 and 4 give header, event, event, header, event, while weekDay goes -1, 3, 3, 4. A
            // day whose events have all ended gets no header.
            if (dayOfWeek > weekDay) {
                String weekDayStr = fdw.format(date);
                blocks.add(new Block(dayStart, weekDayStr));
                weekDay = dayOfWeek;
            }

            String name = cursor.getString(cursor.getColumnIndex("title"));
            String channel = cursor.getString(cursor.getColumnIndex("channel"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            String where = cursor.getString(cursor.getColumnIndex("rooms"));
            blocks.add(new Block(start, end, name, type, code, where, channel));
        }
        cursor.close();
        // Block's own comparison decides the final order of headers and course entries.
        Collections.sort(blocks);
    }

    @Override
    public void onCreate() {
        getData();
    }

    @Override
    public void onDataSetChanged() {
        getData();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Counts headers and course entries alike.
        return blocks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        Block block;

        RemoteViews rv;
        try {
            // An out-of-range position makes the lookup throw, and null is returned instead of a
            // view.
            block = blocks.get(position);

        } catch (Exception e) {
            return null;
        }

        if (!block.isSeparator()) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_block);
            rv.setTextViewText(R.id.schedule_where, block.getWhere());
            // The dash joins code and name only when there is a code, so an empty code shows the
            // name alone.
            String sep = block.getCode().length() == 0 ? "" : " - ";
            rv.setTextViewText(R.id.schedule_code_and_name, block.getCode() + sep + block.getName());
            rv.setTextViewText(R.id.schedule_type_and_time, block.getType() + " de " + block.getStartHour() + " a " + block.getEndHour());
            rv.setTextColor(R.id.schedule_code_and_name, context.getResources().getColor(R.color.widget_course_text));
            // The alpha byte is forced to fully opaque, so a channel color given as plain RGB
            // still shows.
            rv.setInt(R.id.schedule_color, "setBackgroundColor", 0xff000000 | Event.getChannelColor(context, block.getChannel()));


            // intent del objeto clickeable es un intent con una url del curso.
            String id = block.getChannel().replace(".", "/");
            Log.d("id", "Id en " + block.getCode() + " es " + id);
            // The channel's dots become slashes to form the path appended to the base address; for
            // example, a channel a.b.c gives a/b/c.
            String url = ScheduleWidgetProvider.CURSO_URL_BASE + id;
            Intent intent = new Intent()
                    .putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, url);
            // This fill-in intent only adds the URL extra; it merges into the SCHEDULE_CLICKED
            // template that the provider sets on the list, and the result is delivered to the
            // provider's onReceive.
            rv.setOnClickFillInIntent(R.id.widget_block, intent);
        } else {
            // Separators use the day layout and show only the weekday name.
            rv = new RemoteViews(context.getPackageName(), R.layout.list_day);
            rv.setTextViewText(R.id.schedule_day, block.getDayOfWeek());
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the framework use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts used by getViewAt: the course block and the day header.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the data changes.
        return false;
    }

}
