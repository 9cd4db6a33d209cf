/*
 * Keeps a list of named meetings (ID, password and attendee details), lets the user edit, save,
 * delete, share and pin them, and opens a zoomus join link for the chosen one. The list lives in
 * the activity's private preferences as one Base64 string of Java-serialized meetings, and the
 * "LastMeeting" int marks which entry the form shows. Almost every handler reloads the list with
 * getMeetings, changes it, writes it back with saveMeetingList, and then refreshes the dropdowns
 * and form fields. Meetings also arrive as shared or copied invitation text, which regex parsing
 * turns into form content, and from pinned shortcuts whose intent extras onCreate reads.
 */
package de.priredor.zoomhelper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity keeps no meeting list in fields: each read goes through SharedPreferences, so a
 * list fetched earlier can differ from what is stored after a later save.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Set from the "testing" intent extra; when true, launchZoomUrl also shows the built URL in a
     * dialog.
     */
    public boolean testing;
    /**
     * Startup order matters: the shortcut meeting is looked up and made the last meeting before
     * the form is filled from getLastMeeting, and the join or update check runs only after all
     * listeners are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent myIntent = getIntent(); // gets the previously created intent
        String action = myIntent.getAction();
        String type = myIntent.getType();
        // The "meetingName" and "joinImmediately" extras are the ones createMeetingShortcut puts
        // on pinned shortcuts.
        String meetingName = myIntent.getStringExtra("meetingName");
        boolean joinImmediately = myIntent.getBooleanExtra("joinImmediately", false);
        testing = myIntent.getBooleanExtra("testing", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ScrollView scrollview = findViewById(R.id.scrollArea);

        // A shortcut whose meeting was renamed or deleted gives -1 here; the hint is shown only
        // when a name was actually passed, and an immediate join is cancelled either way because
        // there is no meeting to join.
        int meetingIndex = searchMeetingInList(getMeetings(), meetingName);
        if (meetingIndex == -1) {
            if (meetingName != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.shortcutLaunchFailedText);
                dialog.setTitle(R.string.hint);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
            joinImmediately = false;
        }

        // For a shortcut launch the name box is locked and the trash icon hidden, so the form
        // stays bound to the meeting the shortcut points at.
        if (meetingIndex <= getMeetings().size() && meetingIndex != -1) {
            setLastMeeting(meetingIndex);

            AutoCompleteTextView textMeetingName = findViewById(R.id.TextMeetingName);
            textMeetingName.setEnabled(false);
            textMeetingName.setAdapter(null);

            ImageView imageTrash = findViewById(R.id.imageTrash);
            imageTrash.setVisibility(View.GONE);

            TextInputLayout layoutMeetingName = findViewById(R.id.layoutMeetingName);
            layoutMeetingName.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }

        fillDropdownMeetingName();

        // A stored LastMeeting index beyond the stored list throws from getMeetings().get, and the
        // catch then resets both the index and the list.
        if (getLastMeeting() != -1) {
            try {
                fillMeeting(getLastMeeting());
                // Posted so the scroll runs after layout, when the child height is known, leaving
                // the view at the bottom of the form.
                scrollview.post(() -> scrollview.scrollTo(0, scrollview.getChildAt(0).getHeight()));
            } catch (IndexOutOfBoundsException e) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.resetDataText);
                dialog.setTitle(R.string.hint);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                setLastMeeting(-1);
                saveMeetingList(new ArrayList<>());
            }
        }

        watchSaveIcon();
        watchAttIcon();
        watchDeleteIcon();
        watchNewIcon();
        watchShareIcon();
        watchMeetingNameBox();

        watchShortcutIcon();

        // Text shared from another app, such as an invitation, goes through the same parser that
        // the clipboard import uses.
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            handleSendText(myIntent);
        }


        // Uses the stored meeting's lastAtt attendee for the display name and number; a normal
        // start instead runs the update check, whose update button starts downloadAPK.
        if (joinImmediately) {
            Meeting currMeeting = getMeetings().get(meetingIndex);
            String url = buildZoomURL(currMeeting.meetingID, currMeeting.meetingPWD, currMeeting.attendees.get(currMeeting.lastAtt).name, currMeeting.attendees.get(currMeeting.lastAtt).num);
            launchZoomUrl(url);
        } else {
            AppUpdater appUpdater = new AppUpdater(this)
                    .setUpdateFrom(UpdateFrom.XML)
                    .setUpdateXML("https://zoomhelper.example/ZoomHelper/update.xml");

            appUpdater.setButtonUpdateClickListener((dialog, which) -> downloadAPK());

            appUpdater.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus the clipboard is checked again, so returning from
        // another app after copying an invitation offers the import.
        if (hasFocus) {
            importFromClipboard();
        }
    }

    /**
     * First runs handleSendText in check-only mode to decide whether to show the snackbar; the
     * import itself happens only when the snackbar action is tapped, and it reads the clipboard
     * again at that point.
     */
    private void importFromClipboard() {
        LinearLayout layoutBegin = findViewById(R.id.layoutBegin);
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
        // The explicit 7000 ms duration replaces the indefinite length given to make.
        Snackbar snackbar = Snackbar.make(layoutBegin, R.string.foundImportableMeetingClipboard, Snackbar.LENGTH_INDEFINITE).setDuration(7000);
        snackbar.setAction(R.string.importMeeting, v -> {
            String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            handleSendText(text);
            // clear the clipboard so the meeting is not offered again
            ClipData clipData = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clipData);
        });
        // Only plain-text clips are probed; handleSendText returns true in check-only mode when a
        // meeting ID is found, for example "Meeting ID: 123 456 7890".
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            if (handleSendText(text, true)) {
                snackbar.show();
            }
        }
    }

    /**
     * Downloads the update APK into the app's external Downloads folder and opens the installer
     * when DownloadManager reports this download as finished.
     */
    private void downloadAPK() {
        String fileName = "ZoomHelper.apk";

        File destination = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName);


        // From Android O on, installing an APK needs the per-app unknown-sources permission, so
        // the settings screen opens with request code 101 before any download starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.PleaseAllowUnknownSources, Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:de.priredor.zoomhelper")), 101);

            // poll until the permission is granted, then retry the download
            Timer timer = new Timer(true);
            // The timer is a daemon thread firing once a second; once the permission is granted it
            // closes the settings screen with the same request code, calls downloadAPK again (now
            // taking the else branch) and cancels itself.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        finishActivity(101);
                        downloadAPK();
                        timer.cancel();
                    }
                }
            }, 0, 1000);

        } else {
            // The installer gets a FileProvider content URI for the same file path DownloadManager
            // writes to, because the file sits in app-private external storage.
            final Uri desturi = FileProvider.getUriForFile(this, "de.priredor.zoomhelper.provider", destination);


            //set downloadmanager
            if (destination.exists()) destination.delete();

            DownloadManager downloadmanager;
            downloadmanager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri uri = Uri.parse("https://zoomhelper.example/ZoomHelper/ZoomHelper.apk");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            Log.d("Desturi", desturi.getPath());
            // Target folder and file name match the destination File, so desturi points at the
            // finished download.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            final long downloadID = downloadmanager.enqueue(request);

            // The receiver hears every completed download on the device, so the ID check keeps it
            // to this request; it unregisters itself after a match so it fires at most once.
            BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadID == id) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

                        // The MIME type comes from DownloadManager, while the data URI is the
                        // FileProvider one, for which FLAG_GRANT_READ_URI_PERMISSION lets the
                        // installer read the file.
                        install.setDataAndType(desturi, downloadmanager.getMimeTypeForDownloadedFile(downloadID));


                        // getUriForDownloadedFile is null when the download did not succeed, in
                        // which case no installer is started.
                        if (downloadmanager.getUriForDownloadedFile(downloadID) != null) {
                            startActivity(install);
                        }
                        unregisterReceiver(this);

                    }
                }
            };

            //register receiver for when .apk download is complete
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        handleSendText(sharedText);
    }

    private void handleSendText(String sharedText) {
        handleSendText(sharedText, false);
    }

    /**
     * Parses invitation text into a meeting; with checkOnly true no dialog is shown and the form
     * is never changed, only the result counts. It returns false only when text is present but has
     * no ID, and true otherwise, including for null text.
     */
    private boolean handleSendText(String sharedText, boolean checkOnly) {
        String meetingID = "";
        String meetingPWD = "";
        String meetingName = "";
        if (sharedText != null) {
            // Case-insensitive lookbehind: the match starts right after the first "Meeting-ID:",
            // "Meeting ID:" or "ID:" and runs to the end of that line, because '.' does not match
            // a newline. For example "Meeting ID: 123 456 7890" gives "123 456 7890" after trim.
            Matcher matcher = Pattern.compile("(?i)(?<=(Meeting-ID:)|(Meeting\\sID:)|(ID:)).+").matcher(sharedText);
            if (matcher.find()) {
                meetingID = matcher.group(0).trim();
            }

            // Same scheme for the password labels, covering German and English wording; for
            // example "Passcode: abc123" gives "abc123", and a missing label leaves the password
            // empty.
            matcher = Pattern.compile("(?i)(?<=(Kenncode:)|(Passwort:)|(Passcode:)|(Password:)).+").matcher(sharedText);
            if (matcher.find()) {
                meetingPWD = matcher.group(0).trim();
            }

            // The topic line becomes the meeting name; without one the name stays empty and the
            // later name lookup compares against "".
            matcher = Pattern.compile("(?i)(?<=(Thema:)|(Meeting\\sName:)|(Topic:)).+").matcher(sharedText);
            if (matcher.find()) {
                meetingName = matcher.group(0).trim();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.meetingAlreadyExists);

            // Without an ID nothing can be joined, so only an error dialog is built, and it is
            // shown only on a real import.
            if (meetingID.equals("")) {
                builder.setMessage(R.string.importError);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                if (!checkOnly) {
                    alert.show();
                }
                return false;
            } else {
                Meeting mtgToImport = new Meeting(meetingName, meetingID, meetingPWD, "", "");
                // In check-only mode this branch is taken whether or not the name exists, so it
                // returns true without touching the form.
                if (searchMeetingInList(getMeetings(), mtgToImport.meetingName) != -1 || checkOnly) {
                    // Override replaces ID and password of the stored meeting with the same name
                    // but keeps its attendees (updateAttendee false), then shows the stored entry
                    // using the index found before the import.
                    builder.setPositiveButton(R.string.override, (dialog, which) -> {
                        int found = searchMeetingInList(getMeetings(), mtgToImport.meetingName);
                        importMeeting(mtgToImport, false);
                        fillMeeting(found);
                        dialog.dismiss();
                    });
                    // Rename loads the parsed data with an empty name so the user can type a new
                    // one before saving.
                    builder.setNegativeButton(R.string.rename, (dialog, which) -> {
                        mtgToImport.meetingName = "";
                        fillMeeting(mtgToImport);
                        dialog.dismiss();
                    });
                    AlertDialog alert = builder.create();
                    if (!checkOnly) {
                        alert.show();
                    }
                    return true;
                } else {
                    // A new name is only put into the form, not saved; the user still has to save
                    // or join to store it.
                    fillMeeting(mtgToImport);
                }
            }
        }
        return true;
    }

    private void watchShortcutIcon() {
        ImageView ShortcutIcon = findViewById(R.id.imageCreateShortcut);
        ShortcutIcon.setOnClickListener(v -> showCreateShortcutUI());
    }

    /**
     * A shortcut can only point at a stored meeting, so an unsaved form first offers to save and
     * then reopens this dialog, which finds the meeting by name on the second pass.
     */
    private void showCreateShortcutUI() {
        int meeting = searchMeetingInList(getMeetings(), createCurrMeetingFromUI().meetingName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        if (meeting == -1) {
            builder.setMessage(R.string.cantCreateShortcut);
            builder.setPositiveButton(R.string.saveMeeting, (dialog, which) -> {
                dialog.dismiss();
                saveMeetingFromUI();
                showCreateShortcutUI();
            });

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        } else {
            builder.setMessage(R.string.WantToJoinImmediately);
            builder.setPositiveButton(R.string.joinImmediately, (dialog, which) -> {
                dialog.dismiss();
                createMeetingShortcut(meeting, true);
            });

            builder.setNegativeButton(R.string.alwaysAsk, (dialog, which) -> {
                dialog.dismiss();
                createMeetingShortcut(meeting, false);
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The shortcut ID is the meeting name, so pinning the same meeting twice reuses one ID;
     * FLAG_ACTIVITY_CLEAR_TASK makes the launch start from a fresh task, and the extras are read
     * back in onCreate.
     */
    private void createMeetingShortcut(int meetingIndex, boolean joinImmediately) {
        Meeting meeting = getMeetings().get(meetingIndex);
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(this, meeting.meetingName)
                    .setShortLabel(meeting.meetingName)
                    .setLongLabel(meeting.meetingName)
                    .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntents(new Intent[]{
                            new Intent(this, MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("meetingName", meeting.meetingName)
                                    .putExtra("joinImmediately", joinImmediately)
                                    .setAction("LOCATION_SHORTCUT"),
                    })
                    .build();

            ShortcutManagerCompat.requestPinShortcut(this, shortcutInfo, null);
        } else {
            Toast.makeText(this, R.string.ShortcutError, Toast.LENGTH_SHORT).show();
        }
    }

    private void watchShareIcon() {
        ImageView ShareIcon = findViewById(R.id.imageShare);
        ShareIcon.setOnClickListener(v -> shareMeeting(createCurrMeetingFromUI()));
    }

    /**
     * Shares what Meeting.info returns for the meeting built from the current form fields through
     * the system chooser, whether or not that meeting is saved.
     */
    private void shareMeeting(Meeting meeting) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, meeting.info());
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * Clears the form for a new meeting and puts the cursor in the ID box, since the ID is the
     * only field saving requires.
     */
    private void watchNewIcon() {
        ImageView AddIcon = findViewById(R.id.imageAdd);
        EditText meetingID = findViewById(R.id.textBoxID);
        AddIcon.setOnClickListener(v -> {
            fillBlank();
            meetingID.requestFocus();
        });
    }

    private void watchAttIcon() {
        ImageView AttIcon = findViewById(R.id.imageAttend);
        AttIcon.setOnClickListener(v -> btnJoin_onClick(null));
    }

    /**
     * Deletes the stored meeting whose name matches the name box exactly; an unsaved name gives
     * -1, which removeMeeting ignores.
     */
    private void watchDeleteIcon() {
        ImageView trashIcon = findViewById(R.id.imageTrash);
        trashIcon.setOnClickListener(v -> removeMeeting(searchMeetingInList(getMeetings(), createCurrMeetingFromUI().meetingName)));
    }

    /**
     * The list is fetched before the dialog and changed inside the confirm callback; after removal
     * LastMeeting is shifted so it keeps pointing at the same meeting or a valid one.
     */
    private void removeMeeting(int meeting) {
        ArrayList<Meeting> meetings = getMeetings();
        if (meetings.size() > 0 && meeting != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.suretoremove, meetings.get(meeting).meetingName));
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                dialog.dismiss();
                meetings.remove(meeting);
                saveMeetingList(meetings);
                // Example: with four meetings and LastMeeting 3, removing index 1 shifts it to 2;
                // removing index 3 instead leaves it at 3, and the next check clamps it to the new
                // last index 2.
                if (meetings.size() > 1) {
                    fillDropdownMeetingName();
                    if (getLastMeeting() > meeting) {
                        setLastMeeting(getLastMeeting() - 1);
                    }
                    if (getLastMeeting() > meetings.size() - 1) {
                        setLastMeeting(meetings.size() - 1);
                    }
                    fillMeeting(getLastMeeting());
                } else if (meetings.size() == 1) {
                    // With exactly one meeting left, index 0 is the only valid choice.
                    setLastMeeting(0);
                    fillDropdownMeetingName();
                    fillMeeting(getLastMeeting());
                } else {
                    // An empty list gets -1, which onCreate treats as no meeting to fill.
                    setLastMeeting(-1);
                    fillDropdownMeetingName();
                    fillBlank();

                }
            });

            builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void fillBlank() {

        EditText editMeetingName = findViewById(R.id.TextMeetingName);
        EditText editID = findViewById(R.id.textBoxID);
        EditText editPW = findViewById(R.id.editTextTextPassword2);
        AutoCompleteTextView editName = findViewById(R.id.textBoxName);
        EditText editAtt = findViewById(R.id.editAtt);

        editMeetingName.setText("");
        editID.setText("");
        editPW.setText("");
        editName.setText("");
        // Dropping the adapter stops the attendee box from suggesting names from the previously
        // shown meeting.
        editName.setAdapter(null);
        editAtt.setText("");
    }

    private void watchSaveIcon() {
        ImageView saveIcon = findViewById(R.id.imageSave);
        saveIcon.setOnClickListener(v -> saveMeetingFromUI());
    }

    /**
     * When the name box loses focus, a typed name that exactly matches a stored meeting loads that
     * meeting into the form; anything else leaves the form as typed.
     */
    public void watchMeetingNameBox() {
        EditText meetingNameBox = findViewById(R.id.TextMeetingName);
        meetingNameBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                fillWithSelectedMeeting();
            }
        });

    }

    public void fillWithSelectedMeeting() {
        AutoCompleteTextView textMeetingName = findViewById(R.id.TextMeetingName);
        int search = searchMeetingInList(getMeetings(), textMeetingName.getText().toString());
        if (search != -1) {
            fillMeeting(search);
        }
    }

    /**
     * Rebuilds the meeting-name suggestions from storage; callers run it after each change to the
     * list so the dropdown matches what is stored.
     */
    public void fillDropdownMeetingName() {
        ArrayList<Meeting> meetings = getMeetings();
        String[] meetingNames = new String[meetings.size()];
        for (int i = 0; i < meetings.size(); i++) {
            meetingNames[i] = meetings.get(i).meetingName;
        }
        AutoCompleteTextView textMeetingName = findViewById(R.id.TextMeetingName);
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line);
        adapter.setData(Arrays.asList(meetingNames));
        textMeetingName.setAdapter(adapter);
        // Returning false leaves touch handling to the view's default behaviour.
        textMeetingName.setOnTouchListener((view, event) -> false);
        textMeetingName.setOnItemClickListener((parent, view, position, id) -> fillWithSelectedMeeting());
    }

    /**
     * The meeting index is captured in the item-click callback, so the list must not shift before
     * a suggestion is picked.
     */
    public void fillDropdownAttendeeName(int meetingIndex) {
        Meeting meeting = getMeetings().get(meetingIndex);

        ArrayList<Attendee> attendees = meeting.attendees;
        String[] attNames = new String[attendees.size()];
        for (int i = 0; i < attendees.size(); i++) {
            attNames[i] = attendees.get(i).name;
        }
        AutoCompleteTextView textName = findViewById(R.id.textBoxName);
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line);
        adapter.setData(Arrays.asList(attNames));
        textName.setAdapter(adapter);
        textName.setOnTouchListener((view, event) -> false);
        textName.setOnItemClickListener((parent, view, position, id) -> fillWithSelectedAtt(meetingIndex));
    }

    private void fillWithSelectedAtt(int meetingIndex) {
        AutoCompleteTextView textName = findViewById(R.id.textBoxName);
        EditText editAtt = findViewById(R.id.editAtt);

        // The attendee number is taken from the attendee whose name was picked from the
        // suggestions.
        int found = getMeetings().get(meetingIndex).searchAttendee(textName.getText().toString());
        editAtt.setText(getMeetings().get(meetingIndex).attendees.get(found).num);
    }


    /**
     * Fills the form from a meeting object without saving it; name and number come from the
     * attendee at its lastAtt index.
     */
    public void fillMeeting(Meeting meeting) {

        EditText editMeetingName = findViewById(R.id.TextMeetingName);
        EditText editID = findViewById(R.id.textBoxID);
        EditText editPW = findViewById(R.id.editTextTextPassword2);
        EditText editName = findViewById(R.id.textBoxName);
        EditText editAtt = findViewById(R.id.editAtt);

        // Clears the error left by a failed save with an empty ID, and removes focus so the
        // name-box focus listener is not involved.
        editID.setError(null);
        editID.clearFocus();

        editMeetingName.setText(meeting.meetingName);
        editID.setText(meeting.meetingID);
        editPW.setText(meeting.meetingPWD);
        editName.setText(meeting.attendees.get(meeting.lastAtt).name);
        editAtt.setText(meeting.attendees.get(meeting.lastAtt).num);
    }

    /**
     * The index overload also loads that meeting's attendee suggestions, which the object overload
     * cannot do without a stored index.
     */
    public void fillMeeting(int id) {
        fillMeeting(getMeetings().get(id));
        fillDropdownAttendeeName(id);
    }

    /**
     * The link is opened only if some installed app handles the zoomus scheme; otherwise nothing
     * happens unless testing shows the URL.
     */
    private void launchZoomUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        if (testing) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(url);
            dialog.setTitle("Zoom URL (for testing)");
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    private String buildZoomURL(String confno, String pwd, String name, String attendees) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("zoomus")
                .authority("zoom.us")
                .appendPath("join")
                .appendQueryParameter("confno", confno.replace(" ", ""))
                .appendQueryParameter("pwd", pwd);
        if (!Objects.equals(attendees, "")) {
            builder.appendQueryParameter("uname", (name + " (" + attendees + ")"));
        } else {
            builder.appendQueryParameter("uname", name);
        }
        Uri zoomUri = builder.build();
        return zoomUri.toString();
    }

    /**
     * Writes each meeting as its own object into one stream and Base64-encodes the bytes;
     * stringToMeetings reads them back one by one in the same order.
     */
    public String meetingsToString(ArrayList<Meeting> list) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objOutputStream = null;
        try {
            objOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Object obj : list) {
            try {
                assert objOutputStream != null;
                objOutputStream.writeObject(obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                objOutputStream.reset(); // to clear ObjectOutputStream's cache
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            assert objOutputStream != null;
            objOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT adds line breaks, which the matching decode in stringToMeetings accepts.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reverses meetingsToString; a failure part way returns the meetings read so far, and an
     * unreadable string gives an empty or partial list rather than an exception.
     */
    public ArrayList<Meeting> stringToMeetings(String string) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        ArrayList<Meeting> listMeetings = new ArrayList<>();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream obj = null;
        try {
            obj = new ObjectInputStream(bis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // reads until the stream ends with an EOFException
            while (bis.available() != -1) {
                assert obj != null;
                Meeting meeting = (Meeting) obj.readObject();
                listMeetings.add(meeting);
            }
        } catch (
                EOFException ignored) {
        } catch (
                IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return listMeetings;
    }

    public void saveMeetingList(ArrayList<Meeting> meetingList) {
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Meetings", meetingsToString(meetingList));
        // commit writes synchronously, so a getMeetings call right after sees the new list.
        prefsEditor.commit();
    }

    /**
     * Stores the index of the meeting the form should show; -1 means none.
     */
    public void setLastMeeting(int id) {
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt("LastMeeting", id);
        prefsEditor.commit();
    }

    public int getLastMeeting() {
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        return mPrefs.getInt("LastMeeting", -1);
    }

    /**
     * Every call decodes the whole stored list again and returns a new list, so changes to it are
     * kept only after saveMeetingList.
     */
    public ArrayList<Meeting> getMeetings() {
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        String value = mPrefs.getString("Meetings", "");
        ArrayList<Meeting> meetingList;
        // Nothing stored yet gives an empty list instead of an attempt to decode "".
        if (value.equals("")) {
            meetingList = new ArrayList<>();
        } else {
            meetingList = stringToMeetings(value);
        }
        return meetingList;
    }

    /**
     * Exact, case-sensitive name match that returns the first hit or -1, so duplicate names
     * resolve to the lowest index.
     */
    public int searchMeetingInList(ArrayList<Meeting> meetings, String name) {
        int found = -1;
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).meetingName.equals(name)) {
                found = i;
                break;
            }
        }
        return found;
    }

    public void btnSave_onClick(View view) {
        saveMeetingFromUI();
    }

    /**
     * Saves the form first so the joined meeting and its attendee end up in storage, then builds
     * the URL from the form fields, not from the stored copy.
     */
    public void btnJoin_onClick(View view) {
        saveMeetingFromUI();
        Meeting currMeeting = createCurrMeetingFromUI();
        String url = buildZoomURL(currMeeting.meetingID, currMeeting.meetingPWD, currMeeting.attendees.get(currMeeting.lastAtt).name, currMeeting.attendees.get(currMeeting.lastAtt).num);
        launchZoomUrl(url);
    }

    /**
     * Passes the five form fields to the Meeting constructor in the order name, ID, password,
     * attendee name, attendee number.
     */
    public Meeting createCurrMeetingFromUI() {
        EditText editMeetingName = findViewById(R.id.TextMeetingName);
        EditText editID = findViewById(R.id.textBoxID);
        EditText editPW = findViewById(R.id.editTextTextPassword2);
        EditText editName = findViewById(R.id.textBoxName);
        EditText editAtt = findViewById(R.id.editAtt);
        return new Meeting(editMeetingName.getText().toString(), editID.getText().toString(), editPW.getText().toString(), editName.getText().toString(), editAtt.getText().toString());
    }

    /**
     * Adds a meeting with a new name or updates the stored one with the same name, then makes it
     * the last meeting and refreshes both dropdowns.
     */
    public void importMeeting(Meeting meeting, boolean updateAttendee) {
        ArrayList<Meeting> listMeetings = getMeetings();
        int foundCurr = searchMeetingInList(listMeetings, meeting.meetingName);

        // Both branches set the index of the just-appended meeting, which is 0 when the list was
        // empty.
        if (foundCurr == -1) {
            listMeetings.add(meeting);
            if (listMeetings.size() == 1) {
                setLastMeeting(0);
            } else {
                setLastMeeting(listMeetings.size() - 1);
            }
        } else {
            // The stored entry keeps its name and attendee list; only ID and password are
            // replaced, and the first attendee of the incoming meeting is merged in only when
            // updateAttendee is set.
            Meeting currMeeting = getMeetings().get(foundCurr);
            currMeeting.meetingID = meeting.meetingID;
            currMeeting.meetingPWD = meeting.meetingPWD;
            if (updateAttendee) {
                currMeeting.updateAttendee(meeting.attendees.get(0).name, meeting.attendees.get(0).num);
            }
            listMeetings.set(foundCurr, currMeeting);
            setLastMeeting(foundCurr);
        }
        // The attendee dropdown is rebuilt for getLastMeeting, which both branches have just set
        // to this meeting.
        saveMeetingList(listMeetings);
        fillDropdownMeetingName();
        fillDropdownAttendeeName(getLastMeeting());
        Toast.makeText(getApplicationContext(), "Meeting gespeichert", Toast.LENGTH_SHORT).show();
    }

    public void importMeeting(Meeting meeting) {
        importMeeting(meeting, true);
    }

    /**
     * An ID is required: without one the ID box gets focus and an error and nothing is stored.
     */
    public void saveMeetingFromUI() {
        Meeting currMeetingUI = createCurrMeetingFromUI();
        if (currMeetingUI.meetingID.equals("")) {
            EditText editID = findViewById(R.id.textBoxID);
            editID.requestFocus();
            editID.setError("Meeting kann nicht ohne ID gespeichert werden!");
        } else {
            // An empty meeting name is replaced by the ID in both the form and the saved meeting,
            // so ID "123 456" is stored under the name "123 456".
            if (currMeetingUI.meetingName.equals("")) {
                EditText editMName = findViewById(R.id.TextMeetingName);
                editMName.setText(currMeetingUI.meetingID);
                currMeetingUI.meetingName = currMeetingUI.meetingID;
            }
            importMeeting(currMeetingUI);
        }
    }
}
