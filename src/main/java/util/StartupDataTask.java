package util;

import android.os.AsyncTask;

/**
 * Started once per launch, off the main thread: initialises the trusted clock that
 * AppUtils.getNetworkTime reads (it needs the network). Until it has run, getNetworkTime falls
 * back to the device clock.
 */
public class StartupDataTask extends AsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... voids) {
        app.util.AppUtils.initNetworkTime();
        return null;
    }
}
