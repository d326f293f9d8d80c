package org.telbenor.notificationlog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, which plays the Android system here: it connects the
 * notification listener, launches the launcher activity and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=StartApp (surefire's default pattern leaves it out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

   @Test
   public void start() {
      Robolectric.buildService(MyNotificationListener.class).create().get().onListenerConnected();
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      System.out.println("== " + a.getTitle() + ": " + a.nlv.list.size() + " rows");
      for (String row : a.nlv.list)
         System.out.println(row);
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
   }
}
