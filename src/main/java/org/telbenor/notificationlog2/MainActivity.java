package org.telbenor.notificationlog2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/*

Log file structure (log.dat):

       This is a java DataOutputStream format file.
       
       It contains 1 or more records structured as follows:
          postTime             Long
          packageName          UTF
          channelId            UTF
          id                   Int
          visibility           Int
          priority             Int
          timeoutAfter         Long (API26+)
          contentIntentString  UTF
          deleteIntentString   UTF
          actions              UTF
          title                UTF
          text                 UTF
          extras               UTF

       To read the records use an appropriate DataInputStream
 
*/

public class MainActivity extends AppCompatActivity {

   ActionBar ab;

   File dataFile;
   File tempFile;
   File settingsFile;

   SimpleDateFormat sdf;
   Date date;

   Vector vector;

   NotificationTextView ntv;
   NotificationListView nlv;

   /**
    * Shown by the About item. It is separate from BuildConfig.VERSION_NAME, so a version change
    * must update both.
    */
   String version = "2.04";

   /**
    * This is only the starting capacity of the Vector. Nothing limits how many records are loaded.
    */
   int initialCapacity = 200;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      ab = getSupportActionBar();

      sdf = new SimpleDateFormat("EEE  HH:mm:ss");
      date = new Date();

      dataFile = new File(getExternalFilesDir(null), "log.dat");
      tempFile = new File(getExternalFilesDir(null), "log.tmp");
      settingsFile = new File(getExternalFilesDir(null), "settings.dat");
   }

   @Override
   protected void onResume() {

      super.onResume();

      // The views are rebuilt on every resume so the list matches log.dat as it is now.
      // onOptionsItemSelected calls onResume for the same reason.
      ntv = new NotificationTextView(this);
      nlv = new NotificationListView(this);

      vector = new Vector(initialCapacity);

      // No file means nothing has been logged yet, or Clear deleted it. An empty list is shown.
      if(!dataFile.exists()) {
         Toast.makeText(this, "Log file is currently empty", Toast.LENGTH_LONG).show();
         setContentView(nlv);
         return;
      }

      DataInputStream dis;
      try {
         dis = new DataInputStream(new FileInputStream(dataFile));
      } catch (IOException e) {
         Toast.makeText(this, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
         return;
      }
      
      try {
         // Fields must be read in exactly the order MyNotificationListener writes them. A mismatch
         // shifts every later record. The loop ends at EOF. A truncated last record is dropped and
         // the records already read are kept.
         while(true) {
            PostedNotification p = new PostedNotification();
            p.postTime = dis.readLong();
            p.packageName = dis.readUTF();
            p.channelId = dis.readUTF();
            p.id = dis.readInt();
            p.visibility = dis.readInt();
            p.priority = dis.readInt();
            p.timeoutAfter = dis.readLong();
            p.contentIntentString = dis.readUTF();
            p.deleteIntentString = dis.readUTF();
            p.actions = dis.readUTF();
            p.title = dis.readUTF();
            p.text = dis.readUTF();
            p.extras = dis.readUTF();
            // Both inserts go to index 0, so the newest record comes first. vector and nlv.list
            // must stay index-aligned, because a tapped row i is looked up as vector element i.
            vector.add(0, p);
            date.setTime(p.postTime);
            nlv.list.add(0, sdf.format(date)+"  "+getTitleString(p));
         }
      } catch (EOFException e) {
         //EOF behaviour is to abort without any error message
      } catch (IOException e) {
         Toast.makeText(this, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
      }

      try {
         dis.close();
      } catch (IOException e) {
         // Ignore
      }

      nlv.adp.notifyDataSetChanged();
      setContentView(nlv);
  }

  /**
   * Keeps only records posted more than 6 hours (21600000 ms) after timeLimit. The margin is added
   * inside this method, not by the callers.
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

            if(postTime>(timeLimit+21600000)) {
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
               // Any read error, not only EOF, ends the copy. log.dat is then replaced by whatever
               // was copied so far.
               dataFile.delete();
               tempFile.renameTo(dataFile);
               Toast.makeText(this, "Logfile trimmed OK", Toast.LENGTH_LONG).show();
            } catch (IOException f) {
               Toast.makeText(this, "Error: "+f.toString(), Toast.LENGTH_LONG).show();
            }
            return;
         }
      }
   }   
   
   @Override
   protected void onDestroy() {

      super.onDestroy();

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.main_menu, menu);
      return true;

   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Items are matched by their title text, so renaming a title in main_menu stops its branch
      // from running.
      String tag = item.getTitle().toString();

      if(tag.equals("On/Off"))
         startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

      if(tag.equals("Trim")) {
         // 21600000*5L is 108000000 ms, which is 30 hours. The L keeps the product in long range.
         // With the 6 hour margin in trimLogFile, this keeps the last 24 hours.
         long trimTime = (System.currentTimeMillis() - (21600000*5L));
         
         // Mark trimming as in progress in the settings file
         // together with the trimTime.
  
         try {
            // settings.dat holds a boolean in-progress flag followed by a long time limit.
            // MyNotificationListener drops notifications while the flag is true.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(settingsFile));
            dos.writeBoolean(true);
            dos.writeLong(trimTime);
            dos.close();
         } catch (IOException e) {
            // Do nothing
         }
         
         trimLogFile(trimTime);
         
         // Now set trimmingInProgress back to false
         // in the settings file.
         trimTime += 21600000L; // 6 hours
         try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(settingsFile));
            dos.writeBoolean(false);
            dos.writeLong(trimTime);
            dos.close();
         } catch (IOException e) {
            // Do nothing
         }
      }

      if(tag.equals("Clear")) {
         dataFile.delete();
      }

      if(tag.equals("Help")) {
         Toast.makeText(this, "Tap a notification to see detailed information\n\nTap again to return to list view", Toast.LENGTH_LONG).show();
      }

      if(tag.equals("About")) {
         String msg = "Notification Log 2 version "+version+"\n(c) Jane Doe & Example Apps 2020-2022\njane@apps.example";
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }

      // Runs after every item so the results of Clear and Trim show at once.
      onResume();

      return true;
   }

   /**
    * "null" is what the listener stores when a notification has no title extra. In that case the
    * package and channel are shown. An empty title falls back to the text.
    */
   static String getTitleString(PostedNotification p) {
      // this is a static method as it is used elsewhere
      if(p.title.equals("null"))
         return "["+p.packageName+";"+p.channelId+"]";
      else {
         if(!p.title.equals(""))
            return p.title;
         else
            return p.text;
      }
   }
}
