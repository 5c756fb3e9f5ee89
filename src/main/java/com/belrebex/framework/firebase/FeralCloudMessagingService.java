package com.belrebex.framework.firebase;

import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import c3.i_2;
import c3.j_2;

import com.belrebex.rometw.R;
import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.a_2;

import java.util.Map;

import o4.x_2;
import o4.z_2;

import v.g_2;
import v.h_2;

import w1.l_2;

import x3.c_2;

/**
 * KeepName keeps the class name through shrinking.
 */
@KeepName
public class FeralCloudMessagingService extends FirebaseMessagingService
{
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Keep stops shrinking from removing this method even though nothing in this class calls it.
     */
    @Keep
    public static void requestToken()
    {
        a_2 store = FirebaseMessaging.l;
        FirebaseMessaging messaging;
        // getInstance is called while holding the FirebaseMessaging class lock.
        synchronized (FirebaseMessaging.class)
        {
            messaging = FirebaseMessaging.getInstance(c_2.b());
        }
        h4.a_2 tokenSource = messaging.b;
        i_2 tokenTask;
        // Without tokenSource, tokenTask comes from a new task source whose work is queued on
        // messaging.h.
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
        tokenTask.c(TokenObtainedListener.INSTANCE);
    }

    @Override
    public void d(String s)
    {
    }

    @Override
    public void c(z_2 remoteMessage)
    {
        // The notification is built from the data bundle only once and then cached in
        // remoteMessage.f.
        if (remoteMessage.f == null && x_2.l(remoteMessage.d))
        {
            remoteMessage.f = new z_2.a_2(new x_2(remoteMessage.d), null);
        }

        final z_2.a_2 notification = remoteMessage.f;

        // Messages without a notification part post nothing.
        if (notification != null)
        {
            String from = remoteMessage.d.getString("from");
            String to = remoteMessage.d.getString("google.to");

            // sentTime stays 0 unless the value is a Long or a String that parses as a long.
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
                    StringBuilder sb = new StringBuilder();
                    sb.append("Invalid sent time: ");
                    sb.append(String.valueOf(obj));
                }
            }

            String messageId = remoteMessage.d.getString("google.message_id");
            // Falls back to the unprefixed "message_id" key.
            if (messageId == null)
            {
                messageId = remoteMessage.d.getString("message_id");
            }
            String messageType = remoteMessage.d.getString("message_type");
            // The data map is built once and cached: only String values are kept, minus keys
            // starting with "google." or "gcm." and the keys "from", "message_type" and
            // "collapse_key". For example {"score":"5","google.ttl":"60"} yields {"score":"5"}.
            if (remoteMessage.e_3 == null)
            {
                n.a_2 arrayMap = new n.a_2();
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

            Map<String, String> map = remoteMessage.e_3;
            for (String key : map.keySet())
            {
                String value = map.get(key);
            }

            String body = notification.b;
            new Intent("android.intent.action.MAIN").setFlags(4194304);

            h_2 builder = new h_2(this, "push");
            builder.s.icon = R.mipmap.notification_icon;
            builder.f(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            builder.e(notification.a);
            builder.d(body);

            builder.j = 0;

            // The body is set twice, as the plain text and again through this style.
            g_2 bigTextStyle = new g_2();
            bigTextStyle.d(body);
            builder.g( bigTextStyle);

            builder.c(true);

            new v.l_2(this).a(0, builder.a());
        }
    }

    public static native void nativeTokenObtained(String token);
}
