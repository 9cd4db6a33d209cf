/*
 * Stores the meeting list in the Activity's private SharedPreferences as a Base64 string of
 * Java-serialized Meeting objects, along with the index of the last selected meeting. Each
 * getMeetings call decodes a new list, so edits to a returned list persist only once they are
 * passed to saveMeetingList. removeMeeting asks for confirmation, deletes the entry, keeps the
 * last-meeting index in range and then refreshes MainActivity. The constructor needs an Activity,
 * and removeMeeting needs a MainActivity.
 */
package de.priredor.zoomhelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MeetingsController {
    private final Context context;
    private final Activity activity;

    public MeetingsController(Context context)
    {
        this.context = context;
        activity = (Activity) context;
    }

    //Convert a ArrayList<Meeting> to Base64 String
    public String meetingsToString(ArrayList<Meeting> listMeetings)
    {
        //Save the data in memory
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objOutputStream = null;

        try
        {
            // The constructor writes the stream header, which the ObjectInputStream in
            // stringToMeetings expects to read first.
            objOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Meetings are written one after another with no count in front; the reader tells where
        // the list ends only by reaching the end of the stream.
        for (Object obj : listMeetings)
        {
            try
            {
                if (objOutputStream != null)
                {
                    objOutputStream.writeObject(obj);
                }
                else
                {
                    throw new AssertionError();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


            try
            {
                // reset clears the stream's table of written objects, so each later Meeting is
                // written in full rather than as a back-reference to an earlier object.
                objOutputStream.reset();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        try
        {
            if (objOutputStream != null)
            {
                // close flushes buffered bytes into the array; toByteArray before it could return
                // incomplete data.
                objOutputStream.close();
            }
            else
            {
                throw new AssertionError();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Base64.DEFAULT inserts line breaks, which Base64.decode with the same flag accepts.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

    }

    //Convert the Base64 String to ArrayList<Meeting>
    public ArrayList<Meeting> stringToMeetings(String string)
    {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);

        ArrayList<Meeting> listMeetings = new ArrayList<>();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        ObjectInputStream obj = null;
        try
        {
            obj = new ObjectInputStream(byteArrayInputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // ByteArrayInputStream.available() returns the remaining byte count and is never -1,
            // so the loop ends only when readObject throws. An EOFException after the last object
            // is the normal end; any other failure returns the meetings read so far. A list saved
            // empty has only the header, so the first read hits EOF and an empty list comes back.
            while (byteArrayInputStream.available() != -1)
            {
                if (obj != null)
                {
                    Meeting meeting = (Meeting) obj.readObject();
                    listMeetings.add(meeting);
                }
                else
                {
                    throw new AssertionError();
                }
            }
        }
        catch (EOFException e)
        {
            //no further data available
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return listMeetings;
    }

    //Save the list to preferences
    public void saveMeetingList(ArrayList<Meeting> meetingList)
    {
        // getPreferences keeps a preferences file per activity class, so this data is visible only
        // through the same activity. commit writes synchronously, so the list is on disk before
        // the method returns.
        SharedPreferences mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Meetings", meetingsToString(meetingList));
        prefsEditor.commit();
    }

    //Set last meeting number from meetingList to preferences
    public void setLastMeeting(int id)
    {
        SharedPreferences mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt("LastMeeting", id);
        prefsEditor.commit();
    }

    //Get last meeting number from meetingList to preferences
    public int getLastMeeting()
    {
        SharedPreferences mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        // -1 means no meeting has been selected yet, or the list was emptied by removeMeeting.
        return mPrefs.getInt("LastMeeting", -1);
    }

    //Get stored Meeting List
    public ArrayList<Meeting> getMeetings()
    {
        //Get stored Meeting List
        SharedPreferences mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        String value = mPrefs.getString("Meetings", "");
        ArrayList<Meeting> meetingList;
        // No stored value is read as an empty list, without decoding.
        if (value.equals(""))
        {
            meetingList = new ArrayList<>();
        }
        else
        {
            meetingList = stringToMeetings(value);
        }
        return meetingList;
    }

    /**
     * Takes the index of the meeting to remove; -1 or an empty list shows no dialog. Any other
     * index must be in range, or get throws.
     */
    public void removeMeeting(int meeting)
    {
        MainActivity act = (MainActivity) context;
        ArrayList<Meeting> meetings = getMeetings();
        //Remove item from MeetingList
        if (meetings.size() > 0 && meeting != -1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(context.getString(R.string.suretoremove, meetings.get(meeting).getMeetingName()));
            builder.setPositiveButton(R.string.yes, (dialog, id) ->
            {
                dialog.dismiss();
                // meeting is an int, so this removes by index.
                meetings.remove(meeting);
                //Save and Show it to Screen
                saveMeetingList(meetings);

                //Set Meeting = Last Meeting - 1 or: Blank Screen = no meeting
                if (meetings.size() > 1)
                {
                    act.fillDropdownMeetingName();
                    // If an entry before the last meeting is removed, everything after it shifts
                    // down by one. Example: with A, B, C, D and last meeting 3 (D), removing index
                    // 1 sets it to 2, which is still D.
                    if (getLastMeeting() > meeting)
                    {
                        setLastMeeting(getLastMeeting() - 1);
                    }
                    // This clamp catches removal of the last entry while it was selected. Example:
                    // with A, B, C and last meeting 2, removing index 2 leaves size 2 and changes
                    // 2 to 1.
                    if (getLastMeeting() > meetings.size() - 1)
                    {
                        setLastMeeting(meetings.size() - 1);
                    }
                    act.fillMeeting(getLastMeeting());
                }
                else if (meetings.size() == 1)
                {
                    setLastMeeting(0);
                    act.fillDropdownMeetingName();
                    act.fillMeeting(getLastMeeting());
                }
                else
                {
                    setLastMeeting(-1);
                    act.fillDropdownMeetingName();
                    act.fillBlank();
                }
            });
            builder.setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns the index of the first exact, case-sensitive name match, or -1 when no meeting has
     * that name; with duplicate names, later entries are never found.
     */
    public int searchMeetingInList(ArrayList<Meeting> meetings, String name)
    {
        int found = -1;
        for (int i = 0; i < meetings.size(); i++)
        {
            if (meetings.get(i).getMeetingName().equals(name))
            {
                found = i;
                break;
            }
        }
        return found;
    }
}
