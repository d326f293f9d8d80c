/*
 * Checks the notification log end to end under Robolectric. Before each test a fresh
 * MyNotificationListener is connected. post then feeds it StatusBarNotifications, and a launched
 * MainActivity reads back what was logged through its vector and list view. The log lives in the
 * app's external files directory: log.dat holds the records, and settings.dat holds a boolean
 * trimming flag followed by a long time limit, which writeSettings and settingsLimit handle
 * directly. Tests post first and then launch, relaunching whenever they need to see new records.
 */
package org.telbenor.notificationlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationLogTest {

   /**
    * One hour in milliseconds, used to place post times around the 24-hour window and the stored
    * trim limit.
    */
   static final long HOUR = 3600000L;

   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Read once per test so every post time and expected limit is measured from the same instant.
    */
   final long now = System.currentTimeMillis();
   MyNotificationListener listener;

   @Before
   public void connectListener() {
      // create() only runs the service's creation, so the connection callback is invoked by hand
      // before any post.
      listener = Robolectric.buildService(MyNotificationListener.class).create().get();
      listener.onListenerConnected();
   }

   /**
    * Gives every logged field a distinct value (channel "chan", id 7, timeout 5000, one "Reply"
    * action) so each can be asserted. A null title builds a notification with no content title.
    */
   void post(String pkg, String title, long postTime) {
      PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
      Notification n = new Notification.Builder(app, "chan").setContentTitle(title).setContentText("Body")
            .setContentIntent(pi).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_MAX).setTimeoutAfter(5000)
            .addAction(new Notification.Action.Builder(null, "Reply", pi).build()).build();
      // The package is passed as both package and op package, with null tag and zero uid and pid.
      // The postTime is the caller's, so tests control time order.
      listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 7, null, 0, 0, n,
            Process.myUserHandle(), null, postTime));
   }

   MainActivity launch() {
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /**
    * Selects every item whose title matches. If none matches, nothing is selected and the failure
    * only shows in later assertions.
    */
   void menu(MainActivity a, String title) {
      Menu m = new RoboMenu(a);
      a.onCreateOptionsMenu(m);
      for (int i = 0; i < m.size(); i++)
         if (m.getItem(i).getTitle().toString().equals(title))
            a.onOptionsItemSelected(m.getItem(i));
   }

   List<String> titles(MainActivity a) {
      List<String> titles = new ArrayList<>();
      // The vector holds plain Objects, so each is cast before its title is derived. The resulting
      // list keeps the vector's order.
      for (Object p : a.vector)
         titles.add(MainActivity.getTitleString((PostedNotification) p));
      return titles;
   }

   File file(String name) {
      return new File(app.getExternalFilesDir(null), name);
   }

   /**
    * Overwrites settings.dat in the layout settingsLimit reads back: one boolean, then one long.
    */
   void writeSettings(boolean trimming, long limit) throws IOException {
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(file("settings.dat")));
      dos.writeBoolean(trimming);
      dos.writeLong(limit);
      dos.close();
   }

   /** Returns settings.dat's limit after checking its flag. */
   long settingsLimit(boolean trimming) throws IOException {
      DataInputStream dis = new DataInputStream(new FileInputStream(file("settings.dat")));
      assertEquals(trimming, dis.readBoolean());
      long limit = dis.readLong();
      dis.close();
      return limit;
   }

   @Test
   public void listenerLogsRecordInFieldOrder() {
      post("com.example.chat", "Hello", now);
      PostedNotification p = (PostedNotification) launch().vector.get(0);
      assertEquals(now, p.postTime);
      assertEquals("com.example.chat", p.packageName);
      assertEquals("chan", p.channelId);
      assertEquals(7, p.id);
      assertEquals(Notification.VISIBILITY_PUBLIC, p.visibility);
      assertEquals(Notification.PRIORITY_MAX, p.priority);
      assertEquals(5000, p.timeoutAfter);
      // The content intent is logged as the app's own package name, and a missing delete intent as
      // an empty string.
      assertEquals(app.getPackageName(), p.contentIntentString);
      assertEquals("", p.deleteIntentString);
      // actions and extras are flat strings, passed as the assertion message so a failure shows
      // them whole.
      assertTrue(p.actions, p.actions.contains("0 Title: Reply"));
      assertEquals("Hello", p.title);
      assertEquals("Body", p.text);
      assertTrue(p.extras, p.extras.contains("android.title: Hello\n"));
      char[] big = new char[70000]; // over writeUTF's limit, so that record is left out whole
      Arrays.fill(big, 'x');
      Notification n = new Notification.Builder(app, "chan").build();
      n.extras.putString("big", new String(big));
      listener.onNotificationPosted(new StatusBarNotification("b", "b", 1, null, 0, 0, n,
            Process.myUserHandle(), null, now + 1000));
      // A normal post after the oversized one shows the listener keeps logging; the expected
      // titles leave out the "b" record.
      post("c", "After", now + 2000);
      assertEquals(Arrays.asList("After", "Hello"), titles(launch()));
   }

   @Test
   public void postLongAfterLimitTrimsThroughReceiver() throws IOException {
      // Trace: "new" comes 40 hours after the limit, so it sets the trimming flag and keeps the
      // same limit. The trim itself runs only once the main looper idles. Afterwards "old"
      // (limit+1 h) is gone, "kept" (limit+7 h) stays, and the limit is limit+6 h with the flag
      // cleared.
      long limit = now - 40 * HOUR;
      writeSettings(false, limit);
      post("a", "old", limit + HOUR);
      post("a", "kept", limit + 7 * HOUR);
      post("a", "new", now);
      assertEquals(limit, settingsLimit(true));
      // Without idling, the trim broadcast is never delivered and the launch would still see all
      // three records.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("new", "kept"), titles(launch()));
      assertEquals(limit + 6 * HOUR, settingsLimit(false));
      file("settings.dat").delete(); // a trim with no settings keeps the last 24 hours, as menu Trim does
      // With no settings, the cutoff is now minus 24 hours, which drops "kept" (now minus 33 h)
      // and leaves only "new".
      app.sendBroadcast(new Intent("org.telbenor.notificationlog2.TRIM_LOGFILE").setPackage(app.getPackageName()));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("new"), titles(launch()));
   }

   @Test
   public void listShowsEmptyToastThenLoggedRow() {
      MainActivity a = launch();
      // With no log file, the activity shows this toast and an empty list.
      assertEquals("Log file is currently empty", ShadowToast.getTextOfLatestToast());
      assertEquals(0, a.nlv.lv.getCount());
      post("a", "Hello", now);
      a = launch();
      assertEquals(1, a.nlv.lv.getCount());
      // A row is the abbreviated weekday and time, two spaces, then the title.
      assertEquals(new SimpleDateFormat("EEE  HH:mm:ss").format(new Date(now)) + "  Hello",
            a.nlv.lv.getItemAtPosition(0));
   }

   @Test
   public void tapRowShowsDetailAndTapTextReturns() {
      post("com.example.chat", "Hello", now);
      MainActivity a = launch();
      ViewGroup content = a.findViewById(android.R.id.content);
      // Clicking row 0 replaces the content child with the detail view, whose text opens with the
      // title line.
      a.nlv.lv.performItemClick(null, 0, 0);
      assertSame(a.ntv, content.getChildAt(0));
      String shown = a.ntv.tv.getText().toString();
      assertTrue(shown, shown.startsWith("Hello\n"));
      assertTrue(shown, shown.contains("Pkg: com.example.chat\n"));
      assertTrue(shown, shown.contains("android.text: Body\n"));
      // Tapping the detail text puts the list view back as the content child.
      a.ntv.tv.performClick();
      assertSame(a.nlv, content.getChildAt(0));
   }

   @Test
   public void menuOnOffOpensListenerSettings() {
      MainActivity a = launch();
      menu(a, "On/Off");
      // The On/Off item does not toggle anything itself; it starts the system's notification
      // listener settings screen.
      assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(a).getNextStartedActivity().getAction());
   }

   @Test
   public void menuTrimKeepsLast24Hours() throws IOException {
      // 25 and 23 hours ago fall on either side of the 24-hour cut.
      post("a", "day old", now - 25 * HOUR);
      post("a", "fresh", now - 23 * HOUR);
      MainActivity a = launch();
      menu(a, "Trim");
      assertEquals("Logfile trimmed OK", ShadowToast.getTextOfLatestToast());
      assertEquals(Arrays.asList("fresh"), titles(a));
      long limit = settingsLimit(false);
      // The limit is taken during the menu call, so it lies between 24 hours before now and 24
      // hours before this check.
      assertTrue(limit >= now - 24 * HOUR && limit <= System.currentTimeMillis() - 24 * HOUR);
   }

   @Test
   public void menuClearEmptiesList() {
      post("a", "Hello", now);
      MainActivity a = launch();
      menu(a, "Clear");
      assertEquals(0, a.nlv.lv.getCount());
      assertEquals("Log file is currently empty", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void menuHelpShowsHelp() {
      post("a", "Hello", now); // a log.dat, so no empty-log toast follows
      MainActivity a = launch();
      menu(a, "Help");
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap a notification"));
   }

   @Test
   public void menuAboutShowsVersion() {
      post("a", "Hello", now); // a log.dat, so no empty-log toast follows
      MainActivity a = launch();
      menu(a, "About");
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notification Log 2 version 2.04\n"));
   }

   @Test
   public void listenerDropsRepeatsChargingAndPostsDuringTrim() throws IOException {
      post("a", "Hi", now);
      // Expected outcome: this repeat is dropped, b's "Hi" and "Battery charging" are kept, "Fast
      // charging" is dropped as a charging post within 2 minutes, and "Other" is kept.
      post("a", "Hi", now + 29000);                  // same package and title within 30 s
      post("b", "Hi", now + 30000);                  // another package
      post("b", "Battery charging", now + 40000);    // another title
      post("b", "Fast charging", now + 100000);      // charging within 2 min
      post("b", "Other", now + 110000);
      // While the trimming flag is set, the listener drops posts, so "During trim" never appears.
      writeSettings(true, now);
      post("c", "During trim", now + 200000);
      MainActivity a = launch();
      assertEquals(Arrays.asList("Other", "Battery charging", "Hi", "Hi"), titles(a));
      // Index 2 is b's "Hi", which confirms that a repeat from another package is kept.
      assertEquals("b", ((PostedNotification) a.vector.get(2)).packageName);
   }

   @Test
   public void listIsNewestFirstWithTitleFallbacksAndDropsTruncatedRecord() throws IOException {
      // The list shows the last-written record first regardless of post time. b's empty title
      // falls back to the text, and a's missing title falls back to the package and channel in
      // brackets.
      post("a", null, now);
      post("b", "", now - 1000);
      FileOutputStream out = new FileOutputStream(file("log.dat"), true);
      // Three bytes appended after the last full record form a partial record. The reader discards
      // it and keeps the rows before it.
      out.write(new byte[] {0, 0, 1});
      out.close();
      assertEquals(Arrays.asList("Body", "[a;chan]"), titles(launch()));
   }
}
