package mk.mspdt.ebarimtprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sales.ui.AppPreferences;

/**
 * Started every 30 s by MainActivity's alarm: ends the session once its exit time (set by
 * MainActivity 8 hours ahead) has passed. MainActivity.onResume then returns to the login.
 */
public class CheckLAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences session = new AppPreferences(context.getApplicationContext());
        if (session.isLoggedIn() && System.currentTimeMillis() > session.getExitTime()) {
            session.setLogin(false, session.getLoginUser());
        }
    }
}
