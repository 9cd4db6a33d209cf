/*
 * Parses shared invitation text into a meeting ID, passcode and name. A meeting with a new name
 * goes to MainActivity for editing; for a name that already exists, a dialog offers to overwrite
 * it or rename. importMeeting writes a meeting into the list kept by MeetingsController. It adds
 * the meeting, or updates it by name, stores its index as the last meeting, saves the list and
 * refreshes the activity's dropdowns. Because MeetingsController decodes a fresh list on each
 * getMeetings call, every change reaches storage only through saveMeetingList.
 */
package de.priredor.zoomhelper;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingImportController
{
    private final MainActivity act;
    private final MeetingsController meetingsController;

    //Import a Meeting with returned arguments for fillMeeting
    public MeetingImportController(MeetingsController meetingsController, MainActivity act)
    {
        this.meetingsController = meetingsController;
        this.act = act;
    }

    //Handle text shared via intent
    public void handleSendText(Intent intent)
    {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        handleSendText(sharedText);
    }

    public void handleSendText(String sharedText)
    {
        handleSendText(sharedText, false);
    }

    /**
     * Returns false only when non-null text holds no ID; null text returns true and does nothing.
     * With checkOnly, dialogs are built but not shown and fillMeeting is never called. Example:
     * "Meeting-ID: 123 456 7890" on one line and "Kenncode: abc" on the next give ID "123 456
     * 7890", passcode "abc" and an empty name.
     */
    public boolean handleSendText(String sharedText, boolean checkOnly)
    {
        String meetingID = "";
        String meetingPWD = "";
        String meetingName = "";
        if (sharedText != null)
        {
            //Split parameters

            Matcher matcher = Pattern.compile("(?i)(?<=(Meeting-ID:)|(Meeting\\sID:)|(ID:)).+").matcher(sharedText);
            if (matcher.find())
            {
                // trim drops the space that usually follows the colon.
                meetingID = Objects.requireNonNull(matcher.group(0)).trim();
            }

            matcher = Pattern.compile("(?i)(?<=(Kenncode:)|(Passwort:)|(Passcode:)|(Password:)).+").matcher(sharedText);
            if (matcher.find())
            {
                meetingPWD = Objects.requireNonNull(matcher.group(0)).trim();
            }

            matcher = Pattern.compile("(?i)(?<=(Thema:)|(Meeting\\sName:)|(Topic:)).+").matcher(sharedText);
            if (matcher.find())
            {
                meetingName = Objects.requireNonNull(matcher.group(0)).trim();
            }

            //create two dialogs in case of a meeting already exists or updates the current meeting
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.app_name);
            // This message serves the existing-meeting dialog; the empty-ID case replaces it
            // below.
            builder.setMessage(R.string.meetingAlreadyExists);

            if (meetingID.equals(""))
            {
                builder.setMessage(R.string.importError);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());

                AlertDialog alert = builder.create();
                if (!checkOnly)
                {
                    alert.show();
                }

                return false;
            }

            // Imported meetings start with no attendee data; the two empty strings fill those
            // constructor slots.
            final Meeting mtgToImport = new Meeting(meetingName, meetingID, meetingPWD, "", "");

            // A match on name alone means the meeting exists. checkOnly also enters this branch,
            // so a check never fills the activity.
            if (meetingsController.searchMeetingInList(meetingsController.getMeetings(), mtgToImport.getMeetingName()) != -1 || checkOnly)
            {
                builder.setPositiveButton(R.string.override, (dialog, id) ->
                {
                    // The index is looked up again when the button is pressed. importMeeting
                    // updates that same entry in place, so the index still points at it
                    // afterwards.
                    int found = meetingsController.searchMeetingInList(meetingsController.getMeetings(), mtgToImport.getMeetingName());
                    // Passing false keeps the stored attendee, since an imported meeting carries
                    // none of its own.
                    importMeeting(mtgToImport, false);
                    //Fill
                    act.fillMeeting(found);
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.rename, (dialog, id) ->
                {
                    // Clearing the name lets the user enter a new one, so the import does not
                    // collide with the existing meeting.
                    mtgToImport.setMeetingName("");
                    act.fillMeeting(mtgToImport);
                    dialog.dismiss();
                });

                AlertDialog alert = builder.create();
                if (!checkOnly)
                {
                    alert.show();
                }
                return true;
            }
            else
            {
                //Fill
                act.fillMeeting(mtgToImport);
            }

        }
        return true;
    }

    /**
     * Meetings are matched by exact name. A new meeting is appended and becomes the last meeting;
     * an existing one gets the new ID and passcode, keeps its other data and stays at its index.
     */
    public void importMeeting(Meeting meeting, boolean updateAttendee)
    {
        ArrayList<Meeting> listMeetings = meetingsController.getMeetings();

        int foundCurr = meetingsController.searchMeetingInList(listMeetings, meeting.getMeetingName());

        if (foundCurr == -1)
        {
            listMeetings.add(meeting);
            // For a one-element list, size - 1 is also 0, so both branches store the index of the
            // meeting just added.
            if (listMeetings.size() == 1)
            {
                meetingsController.setLastMeeting(0);
            }
            else
            {
                meetingsController.setLastMeeting(listMeetings.size() - 1);
            }
        }
        else
        {
            // getMeetings decodes a separate copy of the list, so the edited meeting must be put
            // back into listMeetings below, or the save would lose the change.
            Meeting currMeeting = meetingsController.getMeetings().get(foundCurr);
            currMeeting.setMeetingID(meeting.getMeetingID());
            currMeeting.setMeetingPWD(meeting.getMeetingPWD());
            if (updateAttendee)
            {
                // Only the first attendee of the incoming meeting is used, so it must have at
                // least one when updateAttendee is true.
                currMeeting.updateAttendee(meeting.getAttendees().get(0).getName(), meeting.getAttendees().get(0).getNum());
            }
            listMeetings.set(foundCurr, currMeeting);
            meetingsController.setLastMeeting(foundCurr);
        }

        //Save the list
        meetingsController.saveMeetingList(listMeetings);

        act.fillDropdownMeetingName();
        // This reads back the index stored just above, so the attendee list shown is that of the
        // imported meeting.
        act.fillDropdownAttendeeName(meetingsController.getLastMeeting());

        Toast.makeText(act, R.string.meetingSaved, Toast.LENGTH_SHORT).show();
    }

    public void importMeeting(Meeting meeting)
    {
        importMeeting(meeting, true);
    }
}
