/*
 * Robolectric tests that drive MainActivity through real intents and view actions, then check the
 * form fields, stored meetings, dialogs, toasts and started intents. Before each test, setUp
 * registers an activity that answers zoomus VIEW intents. start builds the activity, runs its
 * lifecycle, gives it focus and then drains the main looper, so anything the activity posted has
 * run before the assertions. stored seeds saved meetings through a separate activity that is only
 * created, so a later launch reads them as data from earlier use. click, clickText, choose and
 * press drain the looper after they act; type does not.
 */
package de.priredor.zoomhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the app, run the way Android runs it: MainActivity started with the intent Android gives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * An invitation with German labels. Its Thema line becomes the meeting name Team, so tests
     * reuse it to hit an import whose name is already stored.
     */
    private static final String INVITATION = "Thema: Team\nMeeting-ID: 123 456 7890\nKenncode: abc";

    /**
     * A fresh application context, set again in setUp for each test.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the meeting app that handles zoomus:// links
        ComponentName meetingApp = new ComponentName("org.example.meetings", "org.example.meetings.Join");
        // Registering the component together with a DEFAULT-category VIEW filter for the zoomus
        // scheme gives the package manager a handler to resolve join links to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(meetingApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("zoomus");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(meetingApp, filter);
    }

    // ---- how Android starts the app, and what a user does on it

    private MainActivity start(Intent intent) {
        // setup runs the lifecycle up to resumed and visible. windowFocusChanged(true) then gives
        // the window focus, as a real start does, and idle runs whatever the activity queued on
        // the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    private MainActivity launch() {
        // The intent a tap on the launcher icon sends.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    private MainActivity share(String text) {
        // The intent the system share sheet sends for plain text.
        return start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setClass(app, MainActivity.class));
    }

    /** Saves the meetings the way the app stores them, as if used before. */
    private void stored(int lastMeeting, Meeting... meetings) {
        // The activity is only created, never resumed; it serves just to write through the app's
        // own save methods. The varargs are copied into a mutable ArrayList.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.saveMeetingList(new ArrayList<>(Arrays.asList(meetings)));
        // lastMeeting is an index into that list. An index past its end, as in stored(3, beta()),
        // is how brokenDataShowsHintAndResets builds broken data.
        activity.setLastMeeting(lastMeeting);
    }

    private static void idle() {
        // Runs the tasks due on the main looper. Tests call it after any action whose effect the
        // activity may post rather than apply at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        // Works for any TextView, EditText fields included.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickText(MainActivity activity, int stringId) {
        ArrayList<View> views = new ArrayList<>();
        // Finds views by the text of a string resource, for controls reached by their label rather
        // than their id. views.get(0) throws IndexOutOfBoundsException when no view shows that
        // text.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    /** Picks an item of the drop-down list, as a tap on it does. */
    private static void choose(MainActivity activity, int id, int position) {
        AutoCompleteTextView view = activity.findViewById(id);
        // showDropDown fills the popup list. setListSelection marks the position, and
        // performCompletion applies the selected item and fires the item-click listener, as a tap
        // does.
        view.showDropDown();
        idle();
        view.setListSelection(position);
        view.performCompletion();
        idle();
    }

    private static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog().getButton(button).performClick();
        idle();
    }

    private static List<String> offered(MainActivity activity, int id) {
        // Lists the items the field's adapter holds, in adapter order, which is what its drop-down
        // offers.
        ListAdapter adapter = ((AutoCompleteTextView) activity.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> form(MainActivity activity) {
        // The five fields in a fixed order: meeting name, ID, passcode, attendee name and attendee
        // number. Tests compare whole lists in this order.
        return Arrays.asList(text(activity, R.id.TextMeetingName), text(activity, R.id.textBoxID),
                text(activity, R.id.editTextTextPassword2), text(activity, R.id.textBoxName), text(activity, R.id.editAtt));
    }

    private static Meeting beta() {
        Meeting beta = new Meeting("Beta", "222 333", "pb", "Bob", "2");
        // With Bob added first and Carl second, the loaded form shows Carl with 3, not Bob with 2.
        beta.updateAttendee("Carl", "3");
        return beta;
    }

    // ---- the jobs

    @Test
    public void openShowsLastMeetingOrBlankForm() {
        // With nothing stored, all five fields are empty.
        assertEquals(Arrays.asList("", "", "", "", ""), form(launch()));

        // Index 1 selects Beta, and the name drop-down lists every stored name.
        stored(1, new Meeting("Alpha", "111", "pa", "Anna", "1"), beta());
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Beta", "222 333", "pb", "Carl", "3"), form(activity));
        assertEquals(Arrays.asList("Alpha", "Beta"), offered(activity, R.id.TextMeetingName));
    }

    @Test
    public void saveStoresUnderIdAndAddsOrUpdatesAttendees() {
        MainActivity activity = launch();
        type(activity, R.id.textBoxID, "123 456 7890");
        type(activity, R.id.textBoxName, "Anna");
        type(activity, R.id.editAtt, "1");
        click(activity, R.id.imageSave);
        // Saving with only an ID fills the empty meeting name with the ID.
        assertEquals("123 456 7890", text(activity, R.id.TextMeetingName));
        assertEquals("Meeting gespeichert", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.textBoxName, "Bob");
        type(activity, R.id.editAtt, "2");
        // Saves through the view labelled saveMeeting instead of the imageSave icon.
        clickText(activity, R.string.saveMeeting);
        type(activity, R.id.textBoxName, "Anna");
        type(activity, R.id.editAtt, "5");
        click(activity, R.id.imageSave);

        // The second save adds Bob under the same meeting. The third names Anna again, so it
        // updates her number in place, at position 0, instead of adding her twice: one meeting,
        // two attendees, and Anna's num is now 5.
        List<Meeting> meetings = activity.getMeetings();
        assertEquals(1, meetings.size());
        assertEquals("123 456 7890", meetings.get(0).meetingName);
        assertEquals(2, meetings.get(0).attendees.size());
        assertEquals("5", meetings.get(0).attendees.get(0).num);
        assertEquals(Arrays.asList("Anna", "Bob"), offered(activity, R.id.textBoxName));
    }

    @Test
    public void saveWithoutIdShowsErrorAndStoresNothing() {
        MainActivity activity = launch();
        type(activity, R.id.TextMeetingName, "Team");
        click(activity, R.id.imageSave);
        // A name without an ID is refused: the ID field carries an error and nothing is stored.
        assertNotNull(((EditText) activity.findViewById(R.id.textBoxID)).getError());
        assertTrue(activity.getMeetings().isEmpty());
    }

    @Test
    public void joinOpensZoomLinkAndSaves() {
        MainActivity activity = launch();
        type(activity, R.id.textBoxID, "123 456 7890");
        type(activity, R.id.editTextTextPassword2, "abc");
        type(activity, R.id.textBoxName, "Anna");
        type(activity, R.id.editAtt, "2");
        click(activity, R.id.imageAttend);
        // Robolectric records the started intent instead of launching it. Worked example: ID "123
        // 456 7890" loses its spaces and becomes confno=1234567890; name Anna with number 2
        // becomes uname=Anna%20(2), where %20 is the encoded space.
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("zoomus://zoom.us/join?confno=1234567890&pwd=abc&uname=Anna%20(2)", join.getDataString());
        // Joining also stores the meeting.
        assertEquals(1, activity.getMeetings().size());

        // With an empty number, the parenthesised suffix is left off and uname is just Anna.
        type(activity, R.id.editAtt, "");
        clickText(activity, R.string.join);
        assertEquals("zoomus://zoom.us/join?confno=1234567890&pwd=abc&uname=Anna",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With the extra testing=true, the built link appears as the message of a dialog.
        MainActivity tester = start(new Intent(app, MainActivity.class).putExtra("testing", true));
        type(tester, R.id.textBoxID, "99");
        click(tester, R.id.imageAttend);
        assertTrue(dialogMessage().startsWith("zoomus://zoom.us/join?confno=99"));
    }

    @Test
    public void newEmptiesFormAndFocusesId() {
        stored(0, beta());
        MainActivity activity = launch();
        // New clears all five fields even while a stored meeting is shown, and moves focus to the
        // ID field.
        click(activity, R.id.imageAdd);
        assertEquals(Arrays.asList("", "", "", "", ""), form(activity));
        assertTrue(activity.findViewById(R.id.textBoxID).hasFocus());
    }

    @Test
    public void deleteAsksThenRemoves() {
        stored(1, new Meeting("Alpha", "111", "pa", "Anna", "1"), beta(), new Meeting("Gamma", "333", "pc", "Gina", "4"));
        MainActivity activity = launch();
        // Trash asks first, naming the shown meeting (Beta at index 1); the negative button keeps
        // all three meetings.
        click(activity, R.id.imageTrash);
        assertTrue(dialogMessage().contains("Beta"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, activity.getMeetings().size());

        // the shown meeting goes and the screen shows the one the last-meeting index now names
        click(activity, R.id.imageTrash);
        press(DialogInterface.BUTTON_POSITIVE);
        // The index stays 1, so it moves from Beta to Gamma in the remaining list [Alpha, Gamma].
        assertEquals(Arrays.asList("Gamma", "333", "pc", "Gina", "4"), form(activity));
        assertEquals(1, activity.getLastMeeting());
        assertEquals(Arrays.asList("Alpha", "Gamma"), offered(activity, R.id.TextMeetingName));

        click(activity, R.id.imageTrash);
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing Gamma at index 1 leaves only Alpha, which the form then shows.
        assertEquals(1, activity.getMeetings().size());
        assertEquals(Arrays.asList("Alpha"), offered(activity, R.id.TextMeetingName));
        assertEquals("Alpha", text(activity, R.id.TextMeetingName));

        click(activity, R.id.imageTrash);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getMeetings().isEmpty());
        // Deleting the last meeting sets the index to -1 and blanks the form.
        assertEquals(-1, activity.getLastMeeting());
        assertEquals(Arrays.asList("", "", "", "", ""), form(activity));
    }

    @Test
    public void pickFillsMeetingAndAttendeeNumber() {
        stored(1, new Meeting("Alpha", "111", "pa", "Anna", "1"), beta());
        MainActivity activity = launch();
        // Choosing item 0 of the name drop-down loads every field of Alpha.
        choose(activity, R.id.TextMeetingName, 0);
        assertEquals(Arrays.asList("Alpha", "111", "pa", "Anna", "1"), form(activity));

        // Typing a known name without picking it loads that meeting once focus leaves the name
        // field; idle lets the focus handling run.
        activity.findViewById(R.id.TextMeetingName).requestFocus();
        type(activity, R.id.TextMeetingName, "Beta");
        activity.findViewById(R.id.textBoxID).requestFocus();
        idle();
        assertEquals("222 333", text(activity, R.id.textBoxID));

        // Item 0 of the attendee drop-down is Bob, the first attendee of Beta, the meeting now
        // shown; choosing him also fills his number 2.
        choose(activity, R.id.textBoxName, 0);
        assertEquals("Bob", text(activity, R.id.textBoxName));
        assertEquals("2", text(activity, R.id.editAtt));
    }

    @Test
    public void shareSendsMeetingInfo() {
        stored(0, beta());
        MainActivity activity = launch();
        click(activity, R.id.imageShare);
        // Sharing wraps an ACTION_SEND text/plain intent in a chooser. The text has three lines,
        // name, ID and passcode, and leaves out the attendee.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Meeting Name: Beta\nMeeting-ID: 222 333\nKenncode: pb", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importSharedTextFillsForm() {
        MainActivity activity = share(INVITATION);
        // An imported invitation fills name, ID and passcode, leaves both attendee fields empty
        // and stores nothing until saved.
        assertEquals(Arrays.asList("Team", "123 456 7890", "abc", "", ""), form(activity));
        assertTrue(activity.getMeetings().isEmpty());

        // English labels are read as well as German ones.
        activity = share("Topic: Board\nMeeting ID: 987 654\nPasscode: xyz");
        assertEquals(Arrays.asList("Board", "987 654", "xyz"), form(activity).subList(0, 3));
    }

    @Test
    public void importOfKnownNameAsksOverrideOrRename() {
        stored(0, new Meeting("Team", "111", "old", "Anna", "1"));
        MainActivity activity = share(INVITATION);
        // The imported name Team is already stored. The positive button overrides that meeting's
        // ID and passcode in place, keeps its attendee Anna and shows the result.
        press(DialogInterface.BUTTON_POSITIVE);
        Meeting team = activity.getMeetings().get(0);
        assertEquals(Arrays.asList("123 456 7890", "abc", "Anna"), Arrays.asList(team.meetingID, team.meetingPWD, team.attendees.get(0).name));
        assertEquals(Arrays.asList("Team", "123 456 7890", "abc", "Anna", "1"), form(activity));

        activity = share(INVITATION.replace("abc", "new"));
        // The negative button takes the rename path: the name field is emptied for a new name, and
        // the stored passcode stays abc.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("", "123 456 7890", "new"), form(activity).subList(0, 3));
        assertEquals("abc", activity.getMeetings().get(0).meetingPWD);
    }

    @Test
    public void importWithoutIdShowsError() {
        stored(0, beta());
        MainActivity activity = share("Thema: Team\nKenncode: abc");
        // An invitation without an ID line brings up the importError dialog and leaves both the
        // shown meeting and the stored list as they were.
        assertEquals(activity.getString(R.string.importError), dialogMessage());
        assertEquals("Beta", text(activity, R.id.TextMeetingName));
        assertEquals(1, activity.getMeetings().size());
    }

    @Test
    public void clipboardInvitationIsOfferedAndImported() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Hallo, wie geht's?"));
        MainActivity activity = launch();
        // Ordinary clipboard text brings no snackbar, so no view with the snackbar action id
        // exists.
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_action));

        clipboard.setPrimaryClip(ClipData.newPlainText("", INVITATION));
        activity = launch();
        // With an invitation on the clipboard, the launch shows a snackbar whose action imports it
        // and then replaces the clipboard content with empty text.
        click(activity, com.google.android.material.R.id.snackbar_action);
        assertEquals(Arrays.asList("Team", "123 456 7890", "abc"), form(activity).subList(0, 3));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shortcutIsPinnedForSavedMeeting() {
        MainActivity activity = launch();
        type(activity, R.id.textBoxID, "123");
        click(activity, R.id.imageCreateShortcut);
        // Creating a shortcut for an unsaved meeting first asks to save it; saving fills the empty
        // name with the ID, so the shortcut's meetingName is 123. A second dialog then asks
        // whether the shortcut joins immediately.
        press(DialogInterface.BUTTON_POSITIVE); // save first
        assertEquals(1, activity.getMeetings().size());
        press(DialogInterface.BUTTON_POSITIVE); // join immediately
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(new ComponentName(app, MainActivity.class), intent.getComponent());
        assertEquals("123", intent.getStringExtra("meetingName"));
        assertTrue(intent.getBooleanExtra("joinImmediately", false));

        // The meeting is stored by now, so only the join question comes up; the negative answer
        // gives joinImmediately false.
        click(activity, R.id.imageCreateShortcut);
        press(DialogInterface.BUTTON_NEGATIVE); // always ask
        assertFalse(shortcuts.getPinnedShortcuts().get(0).getIntent().getBooleanExtra("joinImmediately", true));

        // When pinning is not supported, the positive answer ends in the ShortcutError toast.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        click(activity, R.id.imageCreateShortcut);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.ShortcutError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startFromShortcutShowsLockedMeetingOrJoins() {
        stored(0, new Meeting("Alpha", "111", "pa", "Anna", "1"), beta());
        Intent shortcut = new Intent(app, MainActivity.class).setAction("LOCATION_SHORTCUT").putExtra("meetingName", "Beta");
        // A LOCATION_SHORTCUT intent loads the named meeting locked: name field disabled, trash
        // hidden and no end icon on the name field. Without joinImmediately, nothing is started.
        MainActivity activity = start(shortcut);
        assertEquals(Arrays.asList("Beta", "222 333", "pb", "Carl", "3"), form(activity));
        assertFalse(activity.findViewById(R.id.TextMeetingName).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.imageTrash).getVisibility());
        assertEquals(TextInputLayout.END_ICON_NONE, ((TextInputLayout) activity.findViewById(R.id.layoutMeetingName)).getEndIconMode());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With joinImmediately, the link starts at once: ID 222 333 becomes confno=222333, and
        // Carl with 3 becomes uname=Carl%20(3).
        activity = start(shortcut.putExtra("joinImmediately", true));
        assertEquals("zoomus://zoom.us/join?confno=222333&pwd=pb&uname=Carl%20(3)", shadowOf(activity).getNextStartedActivity().getDataString());

        // putExtra replaces meetingName on the same intent, which still asks to join immediately.
        // An unknown name brings up the failure dialog and starts nothing.
        activity = start(shortcut.putExtra("meetingName", "Gamma"));
        assertEquals(activity.getString(R.string.shortcutLaunchFailedText), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The download service's answer, which Robolectric's DownloadManager lacks: the media type of the APK. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    @Test
    @Config(shadows = DownloadService.class)
    public void updateDownloadsAndInstallsNewVersion() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers each request with the file under stubs/update-server at the same path, with
            // status 200 and the exact body length.
            byte[] body = Files.readAllBytes(Paths.get("stubs/update-server", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // AppUpdater reads this property and sends its XML request to this server, keeping the
        // path. finally clears it so later tests are not affected.
        System.setProperty("appupdater.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity activity = launch();
            // The check runs on a background thread and posts its dialog to the main looper. The
            // loop therefore sleeps and drains the looper, up to 100 times 50 ms (5 s), until an
            // AlertDialog shows.
            for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                Thread.sleep(50);
                idle();
            }
            // The positive button is the update button.
            press(DialogInterface.BUTTON_POSITIVE);
            // installs from unknown sources not allowed yet: ask for them first
            assertEquals(activity.getString(R.string.PleaseAllowUnknownSources), ShadowToast.getTextOfLatestToast());
            // The app opens the system screen where the user allows installs from this source.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager shadowDownloads = shadowOf(downloads);
            // Waits without draining the main looper, up to 60 times 50 ms (3 s), for the first
            // download request.
            for (int i = 0; i < 60 && shadowDownloads.getRequestCount() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, shadowDownloads.getRequestCount());
            long id = 0; // the first download's id
            // Checks the APK source and a destination that ends in Download/ZoomHelper.apk.
            assertEquals("https://zoomhelper.example/ZoomHelper/ZoomHelper.apk", shadowOf(shadowDownloads.getRequest(id)).getUri().toString());
            assertTrue(shadowOf(shadowDownloads.getRequest(id)).getDestination().getPath().endsWith("/Download/ZoomHelper.apk"));

            shadowOf(shadowDownloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Marking the download successful and broadcasting its completion makes the app start
            // a VIEW intent on the APK through the app's content provider, with read permission
            // granted to the receiver.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://de.priredor.zoomhelper.provider/downloads/ZoomHelper.apk", install.getDataString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            // Runs even when an assertion fails, so the property and the server never outlive the
            // test.
            System.clearProperty("appupdater.server");
            server.stop(0);
        }
    }

    @Test
    public void brokenDataShowsHintAndResets() {
        stored(3, beta());
        MainActivity activity = launch();
        // Index 3 with a single stored meeting is out of range. The launch shows resetDataText,
        // empties the list and resets the index to -1.
        assertEquals(activity.getString(R.string.resetDataText), dialogMessage());
        assertTrue(activity.getMeetings().isEmpty());
        assertEquals(-1, activity.getLastMeeting());
    }
}
