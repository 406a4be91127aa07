package cz.dorvezo.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the app so that it hears when the user removes its task; tells the
 * {@link Application#onTaskRemoved} listeners.
 */
public class TaskRemovedService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        for (Application.OnTaskRemoved listener : Application.onTaskRemoved) {
            listener.onTaskRemoved();
        }
    }
}
