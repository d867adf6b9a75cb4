package cl.lanrimex.ing.adi.ucursos.widgets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fila del widget de horario: un separador de día o un bloque de un curso
 */
public class Block implements Comparable<Block> {
    private final boolean separator;
    private final Date start;
    private final Date end;
    private final String name;
    private final String type;
    private final String code;
    private final String where;
    private final String channel;
    private final String dayOfWeek;

    /**
     * Separador de día
     * @param dayStart Medianoche del día
     * @param dayOfWeek Nombre del día
     */
    public Block(Date dayStart, String dayOfWeek) {
        this(true, dayStart, dayStart, null, null, null, null, null, dayOfWeek);
    }

    /**
     * Bloque de un curso
     */
    public Block(Date start, Date end, String name, String type, String code, String where, String channel) {
        this(false, start, end, name, type, code, where, channel, null);
    }

    private Block(boolean separator, Date start, Date end, String name, String type, String code, String where, String channel, String dayOfWeek) {
        this.separator = separator;
        this.start = start;
        this.end = end;
        this.name = name;
        this.type = type;
        this.code = code;
        this.where = where;
        this.channel = channel;
        this.dayOfWeek = dayOfWeek;
    }

    public boolean isSeparator() {
        return separator;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getWhere() {
        return where;
    }

    public String getChannel() {
        return channel;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getStartHour() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start);
    }

    public String getEndHour() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(end);
    }

    /**
     * Ordena por hora de inicio; el separador de un día va antes que sus bloques
     */
    @Override
    public int compareTo(Block other) {
        int byStart = start.compareTo(other.start);
        if (byStart != 0) return byStart;
        return Boolean.compare(other.separator, separator);
    }
}
