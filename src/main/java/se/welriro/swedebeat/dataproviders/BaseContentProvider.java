/*
 * Keeps a list of Android Handlers and posts each APIResult to every one of them as a Message with
 * what 0. Subclasses override parseJsonString to turn a response body into objects; this base
 * version returns null.
 */
package se.welriro.swedebeat.dataproviders;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.api.APIType;

public class BaseContentProvider
{
    private ArrayList<Handler> eventObservers = new ArrayList<>();

    public void registerEventObserver(Handler h)
    {
        // Registering the same Handler again is ignored, so each observer gets one message per
        // notify.
        if (eventObservers.indexOf(h) < 0) eventObservers.add(h);
    }

    public void unregisterEventObserver(Handler h)
    {
        // Dropping the Handler's queued messages first means a removed observer also loses results
        // already posted to it.
        h.removeCallbacksAndMessages(null);
        eventObservers.remove(h);
    }

    public void notifyEventObservers(APIResult result)
    {
        for (Handler h : eventObservers)
        {
            Message.obtain(h, 0,result).sendToTarget();
        }
    }

    public Object parseJsonString(APIType apitype, String jsonString)
    {
        return null;
    }
}
