/*
 * Appends one binary record to log.dat for each posted notification, after checking settings.dat
 * to see whether a log trim is due. settings.dat holds a trim-in-progress flag and a time limit.
 * Once a post arrives more than 30 hours after the limit, the flag is set and a TRIM_LOGFILE
 * broadcast asks MyBroadcastReceiver to trim the log, after which that receiver clears the flag.
 * While the flag is set, posts are not logged. Near-repeat posts from the same package are
 * skipped, based on the remembered last title, package and time. onListenerConnected must run
 * first, since it sets the File fields.
 */
package org.telbenor.notificationlog2;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MyNotificationListener extends NotificationListenerService {

   /**
    * All three point into the app's external files directory and are set only in
    * onListenerConnected, which onNotificationPosted relies on.
    */
   File dataFile;
   File tempFile;
   File settingsFile;

   /**
    * State of the last logged post, used to skip repeats. A skipped post updates only
    * previousPostTime, so a steady run of repeats stays skipped while each gap is under the
    * window: for the same title at 0 s, 20 s and 40 s, 20 < 30 and 40 < 50, so only the first is
    * logged.
    */
   String previousTitle = "";
   String previousPackageName = "";
   Long previousPostTime;

   @Override
   public void onListenerConnected() {

      super.onListenerConnected();

      dataFile = new File(getExternalFilesDir(null), "log.dat");
      tempFile = new File(getExternalFilesDir(null), "log.tmp");
      settingsFile = new File(getExternalFilesDir(null), "settings.dat");

   }

   @Override
   public void onListenerDisconnected() {

      super.onListenerDisconnected();

   }

   @Override
   public void onNotificationPosted(StatusBarNotification sbn) {

      super.onNotificationPosted(sbn);

      // If settings.dat is missing or unreadable, the limit is now and is written to it. The first
      // trim is then requested once a post is more than 30 hours later.
      boolean trimmingInProgress = false;
      long timeLimit = 0;
      try {
         DataInputStream dis = new DataInputStream(new FileInputStream(settingsFile));
         trimmingInProgress = dis.readBoolean();
         timeLimit = dis.readLong();
         dis.close();
      } catch (IOException e) {
         timeLimit = System.currentTimeMillis();
         try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(settingsFile));
            dos.writeBoolean(false);
            dos.writeLong(timeLimit);
            dos.close();
         } catch (IOException f) {
            // Do nothing
         }
      }
      
      // Posts arriving while a trim is pending are dropped, so this service does not append to
      // log.dat while the receiver copies it and replaces it.
      if(trimmingInProgress)
         return;
      
      long trimAllowance = 108000000L; // 30 hours in milliseconds
      long postTime = sbn.getPostTime();
      // Example: with the limit at hour 0, a post at hour 31 requests a trim. The receiver keeps
      // records newer than hour 6 and stores hour 6 as the new limit, so the next request comes
      // with a post after hour 36.
      if(postTime>timeLimit+trimAllowance) {
         try {
            // Only the flag changes here; the limit is written back unchanged so the receiver
            // reads the same value.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(settingsFile));
            dos.writeBoolean(true);
            dos.writeLong(timeLimit);
            dos.close();
         } catch (IOException e) {
            // Do nothing
         }
         
         // Ask the broadcast receiver to trim the logfile
         Intent intent = new Intent();
         intent.setAction("org.telbenor.notificationlog2.TRIM_LOGFILE");
         // Restricting the intent to this package means only this app's receivers get it.
         intent.setPackage("org.telbenor.notificationlog2");
         sendBroadcast(intent);
      }
      
      Notification n = sbn.getNotification();

      // A missing title becomes the string "null", which MainActivity.getTitleString turns into a
      // bracketed package and channel label.
      String title = String.valueOf(n.extras.get("android.title"));
      if(title==null)
         title = "";

      String packageName = sbn.getPackageName();

      // Two consecutive titles from one package that both contain "charging" count as repeats for
      // 2 minutes, even when the rest of the title differs, e.g. "charging 50%" then "charging
      // 51%" 90 seconds later is skipped.
      if(packageName.equals(previousPackageName)) {
         if(title.contains("charging") && previousTitle.contains("charging")) {
            if(postTime<(previousPostTime+120000)) {
               previousPostTime = postTime;
               return;
            }
         }
      }

      // Any other exact title repeat from the same package is skipped within 30 seconds of the
      // previous post.
      if(packageName.equals(previousPackageName)) {
         if(title.equals(previousTitle)) {
            if(postTime<(previousPostTime+30000)) {
               previousPostTime = postTime;
               return;
            }
         }
      }

      // Only a post that gets past both filters becomes the new reference.
      previousTitle = title;
      previousPackageName = packageName;
      previousPostTime = postTime;

      FileOutputStream fos = null;
      try {
         // Opened in append mode. The write order below defines the log.dat record that every
         // reader and trimmer depends on. The buffer holds a whole record, so nothing reaches
         // log.dat before close.
         fos = new FileOutputStream(dataFile, true);
         DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos, 1 << 19));
         dos.writeLong(postTime);
         dos.writeUTF(sbn.getPackageName());
         // Below API 26 there are no channels or timeouts, so an empty string and 0 fill those
         // slots and every record keeps the same field layout.
         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if(n.getChannelId()!=null)
               dos.writeUTF(n.getChannelId());
            else
               dos.writeUTF("");
         } else
            dos.writeUTF("");
         dos.writeInt(sbn.getId());
         dos.writeInt(n.visibility);
         dos.writeInt(n.priority);
         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            dos.writeLong(n.getTimeoutAfter());
         else
            dos.writeLong(0L);
         // Only the creator package of each pending intent is stored; it is empty when the intent
         // is absent.
         dos.writeUTF(n.contentIntent!=null ? n.contentIntent.getCreatorPackage() : "");
         dos.writeUTF(n.deleteIntent!=null ? n.deleteIntent.getCreatorPackage() : "");
         // Each action adds an indexed title line and an indented Intent line with its creator
         // package, e.g. "  0 Title: Reply" followed by the Intent line.
         StringBuffer sb = new StringBuffer("");
         if(n.actions!=null) {
            int qty = n.actions.length;
            if(qty>0) {
               for(int j=0; j<qty; j++) {
                  if(n.actions[j].title!=null)
                     sb.append("  "+j+" Title: ").append(n.actions[j].title.toString()).append("\n");
                  if(n.actions[j].actionIntent!=null) {
                     sb.append("     Intent: ").append(n.actions[j].actionIntent.getCreatorPackage()).append("\n");
                  }
               }
            }
         }
         // writeUTF throws an IOException for strings over 65535 encoded bytes. That is reported
         // by the toast below, and the record is left out whole.
         dos.writeUTF(sb.toString());
         dos.writeUTF(title);
         String text = String.valueOf(n.extras.get("android.text"));
         if(text==null)
            text = "";
         dos.writeUTF(text);
         sb = new StringBuffer();
         // Every extras key becomes a line "  key: value". android.textLines holds an array, so it
         // is printed with Arrays.toString, since String.valueOf would show only the array's type
         // and hash.
         for(String key : n.extras.keySet()) {
            sb.append("  "+key).append(": ");
            String value = String.valueOf(n.extras.get(key));
            if(key.equals("android.textLines"))
               value = Arrays.toString(n.extras.getCharSequenceArray(key));
            sb.append(value).append("\n");
         }
         // A trailing blank line ends the extras text.
         dos.writeUTF(sb.append("\n").toString());
         dos.close();

      } catch (IOException e) {
         Toast.makeText(getApplicationContext(), "Error: "+e.toString(), Toast.LENGTH_LONG).show();
         try {
            // Closing the file, not dos, drops the buffered part record
            if(fos!=null)
               fos.close();
         } catch (IOException f) {
            // Ignore
         }
      }

   }

}
