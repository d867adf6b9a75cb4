package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Entrega al widget la lista de bloques del horario
 */
public class ScheduleWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BlockWidgetFactory(getApplicationContext(), intent);
    }
}
