/*
 * Renders one logged notification as labelled text in a single TextView, and returns to the list
 * when the text is tapped. updateTextView clears the view, then appends bold labels parsed from
 * HTML, each followed by its plain value. MainActivity owns this view, and its list view calls
 * updateTextView before switching the content to it.
 */
package org.telbenor.notificationlog2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationTextView extends LinearLayout {

   MainActivity parent;

   TextView tv;
   SimpleDateFormat sdf;
   Date date;

   public NotificationTextView(Context context) {

      super(context);

      parent = (MainActivity)context;

      View.inflate(context, R.layout.notification_text_view_layout, this);

      tv = findViewById(R.id.textView);

      // Full date with year, unlike the list's weekday-only stamps.
      sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
      date = new Date();
      
      tv.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            parent.setContentView(parent.nlv);
         }
      });
   }

   void updateTextView(PostedNotification p) {

      tv.setText("");
      
      date.setTime(p.postTime);
      
      // The title is HTML-escaped, so markup characters in it are shown as typed.
      tv.append(HtmlCompat.fromHtml("<b>"+TextUtils.htmlEncode(MainActivity.getTitleString(p))+"</b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append("\n");
      
      tv.append(HtmlCompat.fromHtml("<b>Time: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append(sdf.format(date)+"\n");
      tv.append(HtmlCompat.fromHtml("<b>Pkg: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append(p.packageName+"\n");

      // The channel and timeout rows depend on the device's API level at display time, not at
      // logging time; records written below API 26 hold an empty channel and a timeout of 0.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
         tv.append(HtmlCompat.fromHtml("<b>ChannelId: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
         tv.append(p.channelId+"\n");
      }

      tv.append(HtmlCompat.fromHtml("<b>Id: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append(p.id+"\n");
      tv.append(HtmlCompat.fromHtml("<b>Priority: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append(p.priority+"\n");
      tv.append(HtmlCompat.fromHtml("<b>Visibility: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append(p.visibility+"\n");

      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
         tv.append(HtmlCompat.fromHtml("<b>Timeout after: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
         tv.append(p.timeoutAfter+"\n");
      }

      // Empty strings mark absent intents and actions, so those rows are left out entirely.
      if(!p.contentIntentString.equals("")) {
         tv.append(HtmlCompat.fromHtml("<b>Content intent: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
         tv.append(p.contentIntentString+"\n");
      }

      if(!p.deleteIntentString.equals("")) {
         tv.append(HtmlCompat.fromHtml("<b>Delete intent: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
         tv.append(p.deleteIntentString+"\n");
      }

      if(!p.actions.equals("")) {
         tv.append(HtmlCompat.fromHtml("<b>Actions: </b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
         tv.append("\n");
         // Each action line already ends with a newline, so none is added after this text.
         tv.append(p.actions);
      }

      tv.append(HtmlCompat.fromHtml("<b>Extras:</b>",HtmlCompat.FROM_HTML_MODE_LEGACY));
      tv.append("\n");
      tv.append(p.extras);

   }

}
