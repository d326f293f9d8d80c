/*
 * Holds one log.dat record in memory; strings default to empty, so a new instance has no null
 * fields.
 */
package org.telbenor.notificationlog2;

public class PostedNotification {

   String packageName = "";
   String channelId = "";
   int id = 0;
   long postTime = 0;
   int priority = 0;
   int visibility = 0;
   long timeoutAfter = 0;
   String title = "";
   String text = "";
   String contentIntentString = "";
   String deleteIntentString = "";
   String actions = "";
   String extras = "";

}
