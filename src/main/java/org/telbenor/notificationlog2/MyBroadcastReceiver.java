package org.telbenor.notificationlog2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Trims log.dat when MyNotificationListener sends the TRIM_LOGFILE broadcast.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

   File dataFile;
   File tempFile;
   File settingsFile;

   @Override
   public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if(action.equals("org.telbenor.notificationlog2.TRIM_LOGFILE")) {

         dataFile = new File(context.getExternalFilesDir(null), "log.dat");
         tempFile = new File(context.getExternalFilesDir(null), "log.tmp");
         settingsFile = new File(context.getExternalFilesDir(null), "settings.dat");
         
         // The flag is read and discarded; only the limit is used. If settings.dat cannot be read,
         // the limit is 30 hours ago, as with the menu's Trim, so the last 24 hours are kept.
         long timeLimit = 0;

         try {
            DataInputStream dis = new DataInputStream(new FileInputStream(settingsFile));
            dis.readBoolean();
            timeLimit = dis.readLong();
            dis.close();
         } catch (IOException e) {
            timeLimit = System.currentTimeMillis() - (21600000*5L);
         }

         trimLogFile(timeLimit);
         
         // Now set trimmingInProgress back to false
         // in the settings file.
         timeLimit += 21600000L; // 6 hours in milliseconds
         try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(settingsFile));
            dos.writeBoolean(false);
            dos.writeLong(timeLimit);
            dos.close();
         } catch (IOException e) {
            // Do nothing
         }
      }
   }

   /**
    * Same copy as MainActivity.trimLogFile, but it shows no toasts. Both must keep the record
    * format in step with the listener.
    */
   void trimLogFile(long timeLimit) {

      // Copy records from log.dat to log.tmp
      // omitting all those before the timeLimit.
      // If successful, delete log.dat
      // and rename log.tmp to log.dat

      DataInputStream dis = null;
      DataOutputStream dos = null;
      try {
         dis = new DataInputStream(new FileInputStream(dataFile));
         dos = new DataOutputStream(new FileOutputStream(tempFile));
      } catch (IOException e) {
         // Do Nothing
      }

      if(dis==null || dos==null) {
         // Nothing can be trimmed without both files open
         try {
            if(dis!=null)
               dis.close();
         } catch (IOException e) {
            // Ignore
         }
         return;
      }

      while(true) {
         try {
            long postTime = dis.readLong();
            String packageName = dis.readUTF();
            String channelId = dis.readUTF();
            int id = dis.readInt();
            int visibility = dis.readInt();
            int priority = dis.readInt();
            long timeoutAfter = dis.readLong();
            String contentIntentString = dis.readUTF();
            String deleteIntentString = dis.readUTF();
            String actions = dis.readUTF();
            String title = dis.readUTF();
            String text = dis.readUTF();
            String extras = dis.readUTF();

            // A record is kept only if it was posted more than 6 hours after timeLimit.
            if(postTime>(timeLimit+21600000L)) {
               dos.writeLong(postTime);
               dos.writeUTF(packageName);
               dos.writeUTF(channelId);
               dos.writeInt(id);
               dos.writeInt(visibility);
               dos.writeInt(priority);
               dos.writeLong(timeoutAfter);
               dos.writeUTF(contentIntentString);
               dos.writeUTF(deleteIntentString);
               dos.writeUTF(actions);
               dos.writeUTF(title);
               dos.writeUTF(text);
               dos.writeUTF(extras);
            }

         } catch (IOException e) {
            // We don't actually know for sure that the exception
            // is caused by EOF so for now treat all as EOF
            try {
               dis.close();
               dos.close();
               dataFile.delete();
               tempFile.renameTo(dataFile);
            } catch (IOException f) {
               // Do Nothing
            }
            return;
         }
      }
   }
}
