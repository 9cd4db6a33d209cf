/*
 * Holds one meeting's name, ID and password together with its attendee list, and is Serializable
 * so whole instances can be stored and read back. The constructor seeds the list with one attendee
 * at index 0. updateAttendee finds an attendee by exact name through searchAttendee, then either
 * overwrites that attendee's num or appends a new attendee. Both paths set lastAtt to the index
 * they touched.
 */
package de.priredor.zoomhelper;

import java.io.Serializable;
import java.util.ArrayList;

class Meeting implements Serializable {

    // Fixed, so that the stored meetings still read after the class changes
    private static final long serialVersionUID = 6121999528197436491L;

    public String meetingName;
    public String meetingID;
    public String meetingPWD;
    public ArrayList<Attendee> attendees;
    // Index of the attendee that was added or updated last
    public int lastAtt;

    public Meeting(String meetingName, String meetingID, String meetingPWD, String nameAttendee, String numAttendee) {
        this.meetingName = meetingName;
        this.meetingID = meetingID;
        this.meetingPWD = meetingPWD;
        attendees = new ArrayList<Attendee>();
        Attendee firstAtt = new Attendee(nameAttendee, numAttendee);
        attendees.add(firstAtt);
        lastAtt = 0;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public void setMeetingName(String meetingName) {
        this.meetingName = meetingName;
    }

    public String getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(String meetingID) {
        this.meetingID = meetingID;
    }

    public String getMeetingPWD() {
        return meetingPWD;
    }

    public void setMeetingPWD(String meetingPWD) {
        this.meetingPWD = meetingPWD;
    }

    /**
     * Returns the list field itself, so changes made through it change this meeting.
     */
    public ArrayList<Attendee> getAttendees() {
        return attendees;
    }

    public int getLastAtt() {
        return lastAtt;
    }

    public void addAttendee(String name, String num) {
        Attendee att = new Attendee(name, num);
        attendees.add(att);
        lastAtt = attendees.size()-1;
    }

    /**
     * Scans from the front and stops at the first exact, case-sensitive name match, so a duplicate
     * name later in the list is never found.
     */
    public int searchAttendee(String name) {
        int index = -1;
        for (int i = 0; i < attendees.size(); i++) {
            if (attendees.get(i).name.equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * With attendees [A, B], updating "B" replaces B's num and sets lastAtt to 1, while updating
     * "C" appends C and sets lastAtt to 2.
     */
    public void updateAttendee(String name, String num) {
        int index = searchAttendee(name);
        if (index == -1) {
            addAttendee(name, num);
        }
        else {
            attendees.get(index).num = num;
            lastAtt = index;
        }
    }

    public String info() {
        return "Meeting Name: " + meetingName + "\nMeeting-ID: " + meetingID + "\nKenncode: " + meetingPWD;
    }

}
