/*
 * Handles Firebase Cloud Messaging for the app. requestToken fetches the registration token and
 * attaches TokenObtainedListener to the fetch. c turns an incoming message that carries a
 * notification part into a system notification, and does nothing for other messages.
 * nativeTokenObtained is a native method that takes a token string.
 */
package com.belrebex.framework.firebase;

import android.graphics.BitmapFactory;

import androidx.annotation.Keep;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import c3.i_2;
import c3.j_2;

import com.belrebex.rometw.R;
import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.a_2;

import o4.x_2;
import o4.z_2;

import w1.l_2;

import x3.c_2;

@KeepName
public class FeralCloudMessagingService extends FirebaseMessagingService
{
    public static final int DEFAULT_FLAGS = 0;

    @Keep
    public static void requestToken()
    {
        a_2 store = FirebaseMessaging.l;
        FirebaseMessaging messaging;
        // The FirebaseMessaging instance is fetched while holding the FirebaseMessaging class
        // lock.
        synchronized (FirebaseMessaging.class)
        {
            messaging = FirebaseMessaging.getInstance(c_2.b());
        }
        h4.a_2 tokenSource = messaging.b;
        i_2 tokenTask;
        // When messaging.b is present, it supplies the token task. Otherwise an l_2 runs on
        // messaging.h with a fresh j_2, and that source's task a is used.
        if (tokenSource != null)
        {
            tokenTask = tokenSource.b();
        }
        else
        {
            j_2 taskSource = new j_2<>();
            messaging.h.execute(new l_2(messaging, taskSource));
            tokenTask = taskSource.a;
        }
        // c() registers a completion listener, so it is called whether the fetch succeeds or
        // fails.
        tokenTask.c(TokenObtainedListener.INSTANCE);
    }

    @Override
    public void d(String s)
    {
    }

    @Override
    public void c(z_2 remoteMessage)
    {
        // The notification part f is built from bundle d and cached on the message, but only when
        // it is still unset and x_2.l accepts the bundle.
        if (remoteMessage.f == null && x_2.l(remoteMessage.d))
        {
            remoteMessage.f = new z_2.a_2(new x_2(remoteMessage.d), null);
        }

        final z_2.a_2 notification = remoteMessage.f;

        if (notification != null)
        {
            String from = remoteMessage.d.getString("from");
            String to = remoteMessage.d.getString("google.to");

            // The sent time may arrive as a Long or a numeric String; anything else, or a String
            // that does not parse, leaves it at 0.
            long sentTime = 0;
            Object obj = remoteMessage.d.get("google.sent_time");
            if (obj instanceof Long)
            {
                sentTime = (Long)obj;
            }
            else if (obj instanceof String)
            {
                try
                {
                    sentTime = Long.parseLong((String)obj);
                }
                catch (NumberFormatException e)
                {
                }
            }

            String messageId = remoteMessage.d.getString("google.message_id");
            // The id is read from google.message_id, falling back to message_id.
            if (messageId == null)
            {
                messageId = remoteMessage.d.getString("message_id");
            }
            String messageType = remoteMessage.d.getString("message_type");
            // The data map is built once and cached in e_3. It keeps only String values and skips
            // keys starting with google. or gcm., as well as from, message_type and collapse_key.
            if (remoteMessage.e_3 == null)
            {
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                for (String key : remoteMessage.d.keySet())
                {
                    Object value = remoteMessage.d.get(key);
                    if (value instanceof String)
                    {
                        String stringValue = (String) value;
                        if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                        {
                            arrayMap.put(key, stringValue);
                        }
                    }
                }
                remoteMessage.e_3 = arrayMap;
            }

            String body = notification.b;

            // The notification is posted on the channel with id push.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push");
            builder.setSmallIcon(R.mipmap.notification_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            // The title comes from the notification part's a, and the body from its b; the body is
            // also used for the expanded text style.
            builder.setContentTitle(notification.a);
            builder.setContentText(body);

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            builder.setStyle(bigTextStyle);

            builder.setAutoCancel(true);

            // Every notification uses id 0, so each new one replaces the previous one still shown.
            NotificationManagerCompat.from(this).notify(0, builder.build());
        }
    }

    public static native void nativeTokenObtained(String token);
}
