/*
 * Drives the Audio559177 screen end to end under Robolectric. A launcher intent opens it, and
 * clicks, menus and context menus act on its three tracks. The assertions read its views, the
 * bound AudioService, toasts, dialogs, broadcasts and started activities. setUp binds the real
 * AudioService, starts local servers for a remote file and a live stream, and records broadcasts
 * before opening the screen. Each step that may start services is followed by run, which hands out
 * their intents and waits for the IntentServices, so assertions see the settled state.
 */
package com.mivorio.dev872461.app1001551;

import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Audio559177 screen, started from its launcher entry and used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio559177Test {
    /**
     * Package prefix shared by the action and extra names built from it below.
     */
    private static final String P = "com.mivorio.dev872461.app1001551.";
    private static final String MANAGER = P + "Audio559177.PlaylistManager.broadcast.";
    private static final String CACHE_STATUS = P + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String REMOTE = "http://localhost:8000/tracks/tone.wav";
    /**
     * The playlist's titles in row order; the row indices 0, 1 and 2 that the tests pass refer to
     * these.
     */
    private static final List<String> TITLES = List.of("Silence", "Remote tone", "Live stream");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every IntentService run has started, kept across calls, so each run also checks that the
     * earlier ones are still stopped.
     */
    private final List<IntentService> workers = new ArrayList<>();
    private LocalServer remote;
    private LocalServer live;
    private LocalServer.Broadcasts broadcasts;
    private ActivityController<Audio559177> controller;
    private Audio559177 activity;
    private AudioService audio;

    @Before
    public void setUp() throws IOException {
        // Bound services are real ones, as on Android; the player plays a minute and a half of each track
        System.setProperty("robolectric.bindRealServices", "true");
        // Every track reports a duration of 90000 ms, which the screen shows as 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Every file-descriptor data source is keyed "asset", so metadata added under that key is
        // what the asset track's retriever finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The remote track is three bytes served at REMOTE; the system-sound test later expects
        // those same bytes in the saved file.
        remote = new LocalServer(8000).serve("/tracks/tone.wav", "audio/wav", new byte[] {1, 2, 3});
        // The live server serves nothing until a test adds its 7.html page.
        live = new LocalServer(8001);
        broadcasts = new LocalServer.Broadcasts(app, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", CACHE_STATUS);
        // The bound instance is kept so run can hand AudioService intents to that same object and
        // assertions can ask it what plays.
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audio = (AudioService) ((LocalBinder<?>) binder).serviceReference.get();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        open();
    }

    @After
    public void tearDown() {
        // Servers are closed and the data-source transform reset so the next test can take the
        // same ports and keys.
        remote.close();
        live.close();
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
    }

    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio559177.class);
        // setup takes the activity through to resumed; run then settles the services it started.
        controller = Robolectric.buildActivity(Audio559177.class, launcher).setup();
        activity = controller.get();
        run();
    }

    private void restart() {
        // The old activity is destroyed and its services settled before a fresh one opens, so what
        // the new one shows comes from what was saved.
        controller.pause().stop().destroy();
        run();
        open();
    }

    /** Hands the started services their intents as Android would, until the IntentServices are done. */
    private void run() {
        // Repeats while the services just handled have started more, so chains of starts are
        // settled too.
        do {
            // The lambda is the condition handed to LocalServer.await: it drains the started
            // services, then holds only when every worker has stopped itself.
            LocalServer.await(() -> {
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    String type = intent.getComponent().getClassName();
                    if (type.equals(AudioService.class.getName())) {
                        // AudioService intents go to the bound instance rather than a new one, so
                        // it stays the service the screen talks to.
                        audio.onStartCommand(intent, 0, 1);
                    } else if (!type.equals(AudioCacheService.class.getName())) { // only bound
                        Class<? extends IntentService> worker = ReflectionHelpers.loadClass(getClass().getClassLoader(), type).asSubclass(IntentService.class);
                        // Any other started service is loaded by its class name as an
                        // IntentService, created and given its intent.
                        workers.add(Robolectric.buildService(worker, intent).create().startCommand(0, 1).get());
                    }
                }
                return workers.stream().allMatch(worker -> shadowOf(worker).isStoppedBySelf());
            });
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(View view) {
        // performClick returns true only when the view has a click listener, so this also checks
        // that the control is wired.
        assertTrue(view.performClick());
        run();
    }

    private View row(int track) {
        // A track's row is a child of the recycler's first child; titles stops at the first index
        // with no row.
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(track);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The options menu as the toolbar shows it. */
    private Menu menu() {
        // Invalidating and idling the main looper rebuilds the menu, so checked states reflect the
        // latest modes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar is the first child of the content view's first child.
        return ((Toolbar) ((ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0)).getChildAt(0)).getMenu();
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the track's row and picks the context menu item with this title. */
    private void contextMenu(int track, int title) {
        assertTrue(row(track).performLongClick());
        // The long press shows an AlertDialog whose list holds the context menu titles; the item
        // is found by its text, not its position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithItsTracksThroughItsPlaylistManagerAndLoadsTheSavedOneNextTime() {
        assertEquals("Audio 559177", activity.getActionBar().getTitle().toString());
        assertEquals(TITLES, titles());
        // On first launch no saved playlist exists, so the manager reports NOT_FOUND, then expands
        // the playlist and saves it.
        assertEquals("NOT_FOUND", broadcasts.find(MANAGER + "PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertNotNull(broadcasts.find(MANAGER + "PLAYLIST_EXPANDED"));
        assertNotNull(broadcasts.find(MANAGER + "PLAYLIST_SAVED"));

        // Broadcasts from the first launch are dropped so the finds below see only the second
        // launch's, which loads the saved list without expanding it.
        broadcasts.received.clear();
        restart();
        assertEquals(TITLES, titles());
        assertNotNull(broadcasts.find(MANAGER + "PLAYLIST_LOADED"));
        assertNull(broadcasts.find(MANAGER + "PLAYLIST_EXPANDED"));
    }

    /**
     * Play and pause swap places: only the one that applies is visible.
     */
    private void assertNowPlaying(String title, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing, audio.isPlaying());
        assertEquals(playing ? View.GONE : View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void tracksPlayThroughTheAudioServiceUnderTheMusicControls() {
        // Nothing plays yet: next and previous move through the list, and play starts where they stop
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev, R.id.play}) {
            // The expected Remote tone matches stepping Silence, Remote tone, Live stream, then
            // back to Remote tone.
            click(view(id));
        }
        assertNowPlaying("Remote tone", true);
        click(row(0));
        assertNowPlaying("Silence", true);
        // 90000 ms is 90 s, which TimeFormat writes as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The seek bar's progress is in milliseconds: 61000 moves playback to 61 s, shown as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        run();
        assertEquals(61, audio.getPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        click(view(R.id.pause));
        assertNowPlaying("Silence", false);
        // Resuming keeps the position, so the current time still reads 1:01.
        click(view(R.id.play));
        assertNowPlaying("Silence", true);
        assertEquals("1:01", text(R.id.time_current));
        click(view(R.id.next));
        assertNowPlaying("Remote tone", true);
        click(view(R.id.prev));
        assertNowPlaying("Silence", true);

        // Back on the screen, it shows what plays, and the audio cache hears of it
        controller.pause().stop();
        // The same activity is stopped and restarted, checking that on return it shows what the
        // service still plays.
        controller.restart();
        run();
        assertNowPlaying("Silence", true);
        // The cache status broadcast carries the playing file's name and PLAYING in two extras.
        Intent status = broadcasts.await(CACHE_STATUS);
        assertEquals(List.of("silence.wav", "PLAYING"), List.of(status.getStringExtra(P + "extra.FILE"), status.getStringExtra(P + "extra.STATUS")));

        // After stop, the service reports stopped and the title text is emptied.
        menuItem(R.id.stop);
        assertTrue(audio.isStopped());
        assertNowPlaying("", false);
    }

    /**
     * The indicator's icon is identified by the drawable resource it was created from.
     */
    private int repeatIcon() {
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private void assertChecked(int... ids) {
        Menu menu = menu();
        for (int id : ids) {
            assertTrue(menu.findItem(id).isChecked());
        }
    }

    @Test
    public void shuffleAndRepeatFollowTheirIconsAndMenusAndAreKept() {
        // Both modes start off on a fresh install.
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
        // The repeat icon steps from off to single and then to all, each step shown by its icon
        // and by the checked menu item.
        click(view(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertChecked(R.id.repeat_mode_single);
        click(view(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertChecked(R.id.repeat_mode_all);
        // The menu sets a mode directly; single is left on so the restart below can check that it
        // is kept.
        menuItem(R.id.repeat_mode_off);
        assertChecked(R.id.repeat_mode_off);
        menuItem(R.id.repeat_mode_single);

        click(view(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertChecked(R.id.shuffle_mode_on);
        menuItem(R.id.shuffle_mode_off);
        assertChecked(R.id.shuffle_mode_off);
        // Shuffle is left on for the same check.
        menuItem(R.id.shuffle_mode_on);

        // A full restart shows both modes were saved: shuffle on and repeat single, with its icon.
        restart();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    private String shared() {
        // A share goes out as the next started activity, an ACTION_SEND with the text in
        // EXTRA_TEXT.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshReExpandsGotoToastsAndShareSendsWhatPlaysOrTheChosenTrack() {
        broadcasts.received.clear();
        // Refresh expands the playlist again, as the new EXPANDED broadcast shows, and the rows
        // keep their titles.
        menuItem(R.id.refresh);
        assertNotNull(broadcasts.find(MANAGER + "PLAYLIST_EXPANDED"));
        assertEquals(TITLES, titles());
        // Nothing has been played yet, so going to the current track only shows a toast.
        menuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());

        click(row(0));
        menuItem(R.id.share);
        // Sharing the playing asset track gives its title alone; sharing the remote row adds its
        // URL.
        assertEquals("Listening to Silence", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote tone " + REMOTE, shared());
    }

    /** The texts the track info dialog shows, once the track's info is in. */
    private List<String> info(int track) {
        contextMenu(track, R.string.audio_context_menu_track_info);
        // The dialog shows only once its background read is in, so the test waits for dialog 2 to
        // be showing.
        LocalServer.await(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        List<String> texts = new ArrayList<>();
        // Hidden views are left out, so the list's length shows which fields the dialog filled.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        // The positive button closes this dialog before the next info call opens another.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Android prepares a dialog on every showDialog, Robolectric only when it creates it
        activity.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoShowsAFilesMetadataAndALiveStreamsFigures() {
        // Artist, album and year are added under both keys, but no title is, yet the title text
        // shows the playlist's title.
        for (String key : new String[] {"asset", REMOTE}) {
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, key + " artist");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, key + " album");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        assertEquals(List.of("Silence", "asset artist", "asset album", "1999", "Half a second of silence, shipped with the app."), info(0));
        assertEquals(List.of("Remote tone", REMOTE + " artist", REMOTE + " album", "1999", "A file fetched over HTTP from this machine."), info(1));

        // The body is six numbers and then the song: current 12, status 1, peak 40, max 100,
        // unique 9 and bitrate 128, followed by the title, whose &amp; becomes & and whose comma
        // stays part of it.
        live.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8));
        // Status 1 is nonzero, so the stream reads Online; the song follows the track title after
        // a blank line.
        assertEquals(List.of("Live stream\n\nBand & Co - Song, Live", "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                "A live stream from this machine."), info(2));
    }

    @Test
    public void aStreamWhose7HtmlFailsShowsItsTitleAloneAndIsNotAskedAgain() {
        // A null body makes the page fail, leaving only the title and the description visible.
        live.serve("/7.html", "text/html", null);
        assertEquals(List.of("Live stream", "A live stream from this machine."), info(2));
        // The page was asked for once; the second dialog asks for nothing, as the empty requests
        // show.
        assertNotNull(live.requests.remove("/7.html"));
        assertEquals(List.of("Live stream", "A live stream from this machine."), info(2));
        assertTrue(live.requests.isEmpty());
    }

    private void storage(boolean canWriteSettings) {
        // External storage is mounted, and the write-settings app op is allowed or refused as
        // asked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system sound of this setting is the file, in the folder, entered in MediaStore as this kind. */
    private void assertSystemSound(String setting, String folder, String file, byte[] content, String kind) throws IOException {
        // The setting holds the sound's content URI; both its bytes and its MediaStore entry are
        // read through it.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (InputStream in = app.getContentResolver().openInputStream(sound); Cursor entry = app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, kind}, null, null, null)) {
            // ISO-8859-1 maps each byte to one char, so this compares the bytes exactly.
            assertEquals(new String(content, StandardCharsets.ISO_8859_1), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            assertTrue(entry.moveToFirst());
            // The entry's folder ends with a slash, its name is the file's, and its kind flag
            // reads 1.
            assertEquals(List.of(folder + "/", file, "1"), List.of(entry.getString(0), entry.getString(1), entry.getString(2)));
        }
    }

    @Test
    public void aTrackBecomesTheSystemSoundOfTheChosenTypeButALiveStreamDoesNot() throws IOException {
        storage(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The asset track becomes the ringtone, with the same bytes as its asset in playlist_2.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio559177/playlist_2/silence.wav")) {
            asset = in.readAllBytes();
        }
        assertSystemSound(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "silence.wav", asset, IS_RINGTONE);
        // The remote track becomes the alarm sound, holding the three bytes the server sends.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertSystemSound(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "tone.wav", new byte[] {1, 2, 3}, IS_ALARM);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", toast());
    }

    private void confirm(int message) {
        // Checks the latest dialog's message, then accepts it and idles the main looper so the
        // choice takes effect.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingPermissionsAreAskedForFirst() throws IOException {
        // With write settings refused and a rationale due, setting the notification sound first
        // asks for the settings screen.
        storage(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Once the op is allowed and the settings screen returns, the storage permission comes
        // next, after its own confirm.
        storage(true);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting it and delivering the result lets the save go ahead, which run settles.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertSystemSound(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "tone.wav", new byte[] {1, 2, 3}, IS_NOTIFICATION);
    }
}
