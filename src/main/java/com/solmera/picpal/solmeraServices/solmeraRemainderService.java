/*
 * Bound service that hands clients a Messenger whose IncomingHandler relays reminder replies to
 * one registered client. Code 0 stores the sender's replyTo, code 1 drops it, code 3 forwards the
 * message's arguments, object and bundle to that client as a code 0 message, and code 2 is
 * accepted without action. All cases use one fixed map key, so at most one client is registered
 * and a new registration replaces the old. Two event timers are set up on creation whose expiry
 * callbacks only log; addReminder builds a reminder model and saves it.
 */
package com.solmera.picpal.solmeraServices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraReminder;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;

import java.util.HashMap;
import java.util.List;

/* Receives Reminder reply from appropriate Listeners subscribed to remainder events.
 */
public class solmeraRemainderService extends Service {

    private static final String TAG = "solmeraRemainderService";
    private List<solmeraReminder> iReminderList;
    private solmeraEventsTimer iPendingRemindersTimer;
    private solmeraEventsTimer iExpiredRemindersTimer;
    /**
     * Holds at most one entry, since every case uses the same key.
     */
    private HashMap<String, Messenger> iClientMap;
    private Messenger iMessenger;

    public solmeraRemainderService() {
    }

    /**
     * Binding hands clients the channel to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // iMessenger exists here because Android calls onCreate before onBind.
        return iMessenger.getBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        init();
        iClientMap = new HashMap<String, Messenger>();
        // The no-argument Handler binds to the looper of the creating thread, here the main
        // thread, so messages are handled there.
        iMessenger = new Messenger(new IncomingHandler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void init() {

        iPendingRemindersTimer = new solmeraEventsTimer() {
            @Override
            protected void onTimerExpiredForEvent(solmeraTimerEvent aEvent) {
                Logger.d(TAG, "onTimerExpiredForEvent is called");
                if(aEvent == null) {
                    Logger.d(TAG, "aEvent is null. Return");
                    return;
                }
                Logger.d(TAG, "Do the reminder callback");
            }
        };

        iExpiredRemindersTimer = new solmeraEventsTimer() {
            @Override
            protected void onTimerExpiredForEvent(solmeraTimerEvent aEvent) {
                Logger.d(TAG, "onTimerExpiredForEvent is called");
                if(aEvent == null) {
                    Logger.d(TAG, "aEvent is null. Return");
                    return;
                }
                Logger.d(TAG, "Do the reminder callback");
            }
        };
    }

    /* Creates a new reminder and saves it
     */
    private void addReminder(String aID, String aClientID, String aDescr, long aTimeCreated, long aExpiryTime, long aTimeToRemove) {
        Logger.d(TAG, "addReminder()++");

        if(aID == null || aClientID == null) {
            // Silently skips reminders lacking an ID or client ID; nothing is saved.
            return;
        }

        // Build the reminder
        solmeraReminder lReminder = new solmeraReminder();
        lReminder.setiID(aID);
        lReminder.setiClientID(aClientID);
        lReminder.setiDateCreated(aTimeCreated);
        lReminder.setiExpiryTime(aExpiryTime);
        lReminder.setiTimeToRemove(aTimeToRemove);

        // Save it
        lReminder.save();
        Logger.d(TAG, "addReminder()--");

    }


    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Register client
                    iClientMap.put("", msg.replyTo);
                    break;
                case 1:
                    // Unregister client
                    iClientMap.remove("");
                    break;
                case 2:
                    break;
                case 3:
                    // Forward the reminder reply to the registered client
                    Messenger lClient = iClientMap.get("");
                    // Without a registered client the reply is dropped.
                    if (lClient != null) {
                        try {
                            // Sends a code 0 message carrying the incoming reply's content.
                            Message lReply = Message.obtain(null, 0, msg.arg1, msg.arg2, msg.obj);
                            lReply.setData(msg.getData());
                            lClient.send(lReply);
                        } catch (RemoteException e) {
                            // A failed send forgets the client, so later replies are dropped until
                            // it registers again.
                            iClientMap.remove("");
                        }
                    }
                    break;

                default:
                    // Codes other than 0 to 3 go to the Handler default.
                    super.handleMessage(msg);
            }
        }
    }
}
