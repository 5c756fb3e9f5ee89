/*
 * Checks the push-messaging path. The service hands an obtained token to the engine and turns
 * incoming messages into notifications on the push channel. A message's data map is filtered and
 * then cached. MainActivity creates the notification channels and posts local notifications that
 * open it. Every test resets the Engine double's call record first; service() returns a created
 * instance so a message can be passed to it directly, without an intent.
 */
package com.belrebex.framework.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrebex.framework.TaskExecutor;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;

import engine.Engine;

import java.util.Collections;
import java.util.List;

import o4.z_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest
{
    @Before
    public void setUp()
    {
        Engine.reset();
        Engine.bootOnCreate = false;
    }

    private static NotificationManager manager()
    {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Bundle pushData()
    {
        // The title and body under the notification keys, plus the gcm.n.e entry, are what the
        // notification tests expect to see displayed. A bundle without these keys posts nothing,
        // as a later test shows.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Turn ready");
        data.putString("gcm.n.body", "Your allies await.");
        return data;
    }

    private static FeralCloudMessagingService service()
    {
        return Robolectric.buildService(FeralCloudMessagingService.class).create().get();
    }

    @Test
    public void requestTokenHandsTheTokenToTheEngine() throws Exception
    {
        FeralCloudMessagingService.requestToken();
        // The empty task is submitted after requestToken and waited on with get(), so the engine
        // calls are read only once the executor has reached it.
        TaskExecutor.sharedExecutor.submit(() -> { }).get();

        List<String> calls = Engine.callsTo("nativeTokenObtained");
        assertEquals(1, calls.size());
        // The token must arrive whole inside the call's parentheses: at least 20 letters, digits,
        // dashes or underscores.
        assertTrue(calls.get(0).matches("nativeTokenObtained\\([A-Za-z0-9_-]{20,}\\)"));
    }

    @Test
    public void incomingMessagePostsOnPushChannel()
    {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(pushData());
        // Starting the service with a receive intent runs the full delivery path. Exactly one
        // notification must appear, with the body as both its text and its expanded text, the
        // app's small icon, a large icon, and auto-cancel set.
        Robolectric.buildService(FeralCloudMessagingService.class, intent).create().startCommand(0, 1);

        List<Notification> posted = shadowOf(manager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = shadowOf(manager()).getNotification(0);
        assertEquals("push", n.getChannelId());
        assertEquals("Turn ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your allies await.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your allies await.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.notification_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void messageWithoutNotificationPartPostsNothing()
    {
        Bundle data = new Bundle();
        data.putString("score", "5");
        // With only a plain data key and no notification keys, f stays null and nothing is posted.
        z_2 message = new z_2(data);
        service().c(message);

        assertNull(message.f);
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void dataMapKeepsOnlyPlainStringKeysAndIsBuiltOnce()
    {
        Bundle data = pushData();
        data.putString("score", "5");
        // All of these are left out of the map: keys with the google. prefix, the from,
        // message_type and collapse_key entries, the notification keys and the non-string count.
        // Only score remains.
        data.putString("google.ttl", "60");
        data.putString("from", "sender");
        data.putString("message_type", "gcm");
        data.putString("collapse_key", "turn");
        data.putInt("count", 3);
        z_2 message = new z_2(data);
        FeralCloudMessagingService service = service();
        service.c(message);

        assertEquals(Collections.singletonMap("score", "5"), message.e_3);
        z_2.a_2 notification = message.f;
        // The bundle is changed after the first pass and the same message is passed again. f must
        // be the identical object and the map must be unchanged, so both are built once and then
        // reused.
        data.putString("extra", "later");
        service.c(message);
        assertTrue(notification == message.f);
        assertEquals(Collections.singletonMap("score", "5"), message.e_3);
    }

    @Test
    public void sentTimeOfAnyFormStillPosts()
    {
        // A sent time given as a long, as a numeric string and as unparsable text must each still
        // produce one notification.
        Object[] sentTimes = { 1700000000000L, "1700000000000", "not a time" };
        FeralCloudMessagingService service = service();
        for (Object sentTime : sentTimes)
        {
            Bundle data = pushData();
            if (sentTime instanceof Long)
                data.putLong("google.sent_time", (Long) sentTime);
            else
                data.putString("google.sent_time", (String) sentTime);
            // Clearing before each round makes the count apply to this round only; the sent time
            // doubles as the failure message.
            manager().cancelAll();
            service.c(new z_2(data));
            assertEquals(String.valueOf(sentTime), 1, shadowOf(manager()).getAllNotifications().size());
        }
    }

    @Test
    public void startCreatesNotificationChannels()
    {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Each channel's display name is also its description. Only the downloads channel's
        // importance is checked.
        String[][] channels = { { "general", "General" }, { "downloads", "Downloads" }, { "push", "News" } };
        for (String[] expected : channels)
        {
            NotificationChannel channel = manager().getNotificationChannel(expected[0]);
            assertEquals(expected[1], channel.getName().toString());
            assertEquals(expected[1], channel.getDescription());
        }
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager().getNotificationChannel("downloads").getImportance());
    }

    @Test
    public void sendNotificationPostsOnGeneralAndOpensGame()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last argument becomes the notification id, so the notification is looked up as 7.
        // Its content intent must open MainActivity.
        activity.sendNotification("Saved", "Your game was saved.", 7);
        Notification n = shadowOf(manager()).getNotification(7);
        assertEquals("general", n.getChannelId());
        assertEquals("Saved", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, MainActivity.class), opens.getComponent());
    }
}
