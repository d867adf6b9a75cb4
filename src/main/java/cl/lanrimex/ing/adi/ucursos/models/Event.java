/*
 * Schedule event read from the API JSON, with unknown properties ignored. Its public fields are
 * named after the events columns, so BaseModel.getContentValues maps them directly.
 * getChannelColor picks a palette color for each channel.
 */
package cl.lanrimex.ing.adi.ucursos.models;

import android.content.Context;
import android.content.res.TypedArray;

import cl.lanrimex.ing.adi.ucursos.R;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Evento del horario (tabla events)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseModel {
    /**
     * Leaves out _id, which the database assigns.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            "hash", "channel", "title", "type", "code", "rooms", "date", "day_of_week", "start_time_str", "end_time_str"
    };

    public String hash;
    public String channel;
    public String title;
    public String type;
    public String code;
    public String rooms;
    public String date;
    public int day_of_week;
    public String start_time_str;
    public String end_time_str;

    /**
     * @return Color del canal, siempre el mismo de la paleta channel_colors para un mismo canal
     */
    public static int getChannelColor(Context context, String channel) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.channel_colors);
        // floorMod keeps the index in range even for a negative hash: a hash of -7 with 5 colors
        // gives 3, where % would give -2.
        int index = Math.floorMod(channel.hashCode(), colors.length());
        int color = colors.getColor(index, 0);
        colors.recycle();
        return color;
    }
}
