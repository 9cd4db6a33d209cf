package de.priredor.zoomhelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

public class ZoomLink {

    private final Context context;
    private final Meeting meeting;

    public ZoomLink(Context context, Meeting meeting)
    {
        this.meeting = meeting;
        this.context = context;
    }

    //Generate Zoom(TM) join URL
    private String buildZoomURL()
    {
        //Create Zoom Intent
        Uri.Builder builder = new Uri.Builder();
        // Spaces are removed from the ID, so "123 456 7890" becomes confno=1234567890; Uri.Builder
        // percent-encodes every query value.
        builder.scheme("zoomus")
                .authority("zoom.us")
                .appendPath("join") //Action
                .appendQueryParameter("confno", meeting.getMeetingID().replace(" ", ""))
                .appendQueryParameter("pwd", meeting.getMeetingPWD());
        // getLastAtt must be a valid attendee index. A number of "5" with name "Guest" gives uname
        // "Guest (5)", while an empty number gives just "Guest".
        if (!Objects.equals(meeting.getAttendees().get(meeting.getLastAtt()).getNum(), ""))
        {
            builder.appendQueryParameter("uname", meeting.getAttendees().get(meeting.getLastAtt()).getName() + " (" + meeting.getAttendees().get(meeting.getLastAtt()).getNum() + ')');
        }
        else
        {
            builder.appendQueryParameter("uname", meeting.getAttendees().get(meeting.getLastAtt()).getName());
        }

        return builder.build().toString();
    }

    //Run Zoom intent
    public void launch()
    {
        String url = buildZoomURL();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no app handles the zoomus scheme; in that case launch
        // does nothing and shows no message.
        if(intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }
    }
}
