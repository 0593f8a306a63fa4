/*
 * Exercises the screen-recording feature from a started library. It covers the record menu with
 * its help and settings, and the permission container that asks for audio and then screen capture.
 * It also covers RecordService's action sequence and low-storage stops, duration cutting and
 * export, the FFmpeg failure in trim mode, and the video and draft lists with deletion.
 * RecordContainerManager is one shared instance, so setUp resets its state, the repository's store
 * and record path, and its lifecycle callbacks, and gives the record directory ample free space;
 * tearDown sets the state back to prepared. Service intents carry an action number under
 * "RecordService.KEY_ACTION", built by action and prepare.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.R;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.media.video.model.VideoRepository;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.recorder.video.db.VideoStore;
import cn.m4399.operate.recorder.video.ui.DraftListFragment;
import cn.m4399.operate.recorder.video.ui.MyVideoFragment;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record menu, the permission container, the recording service, the trim
 * and the video lists, from the started library.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Started started;
    private Activity game;
    /**
     * getInstance hands every test the same manager, and the repository comes from it, so the
     * resets in setUp reach both.
     */
    private final RecordContainerManager manager = RecordContainerManager.getInstance();
    private final VideoRepository videos = manager.recordRepository;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
        manager.state = RecordContainerManager.STATE_PREPARED;
        // The manager is process-wide: drop the table and record path of an earlier test's files.
        ReflectionHelpers.setField(videos, "store", null);
        ReflectionHelpers.setField(videos, "recordPath", null);
        ReflectionHelpers.setField(manager, "lifecycleCallbacks", null);
        // Registers 100000 total, free and available blocks for the record directory, enough for
        // storage checks to pass until a test lowers them.
        ShadowStatFs.registerStats(videos.getRecordDir(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // A test that ends while recording would have a later user change pause the process-wide manager.
        manager.state = RecordContainerManager.STATE_PREPARED;
        started.stop();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the row view first and then the id inside it, because menu rows share child ids such
     * as the prompt text.
     */
    private static String text(Dialog dialog, int group, int id) {
        return ((TextView) dialog.findViewById(group).findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms, running delayed posts that fall due in that time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the next activity the game started and checks which fragment it opens; with no started
     * activity the lookup on the null intent throws.
     */
    private Intent nextEntry(String fragment) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(fragment, intent.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        return intent;
    }

    /** A screen-capture grant whose projection is a do-nothing stand-in of the system's. */
    private static Intent grant() {
        // The proxy answers asBinder with this binder, true for boolean methods, 0 for int methods
        // and null otherwise. attachInterface lets queryLocalInterface on the binder return the
        // proxy directly.
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The grant intent carries the binder under the extra key a screen-capture result uses for
        // the projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Action 1 with a grant, as RecordService.startRecording sends it. */
    private static Intent prepare() {
        return action(1).putExtra("RecordService.KEY_PERMISSION_CODE", Activity.RESULT_OK)
                .putExtra("RecordService.KEY_PERMISSION_DATA", grant());
    }

    private static Intent action(int action) {
        return new Intent().putExtra("RecordService.KEY_ACTION", action);
    }

    @Test
    public void menuWithHelpFirstSettingsAndEntries() {
        assertTrue(ScreenRecorder.isSupported());
        ScreenRecorder.start(game);
        // On the first start the help dialog shows before the menu; closing it reveals the menu.
        assertTrue(latest() instanceof RecordHelpDialog);
        latest().findViewById(R.id.m4399_ope_id_iv_close).performClick();

        Dialog menu = latest();
        assertTrue(menu instanceof RecordDialogs.RecordMenuDialog);
        // With no videos the my-video prompt reads "0", and the settings row shows a 30 second
        // limit.
        assertEquals("0", text(menu, R.id.m4399_ope_id_record_menu_my_video, R.id.m4399_record_id_menu_prompt));
        assertEquals(game.getString(R.string.m4399_record_menu_set_time, 30),
                text(menu, R.id.m4399_ope_id_record_menu_set, R.id.m4399_record_id_menu_prompt));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        menu.findViewById(R.id.m4399_ope_id_record_menu_set).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Picking list item 2 sets the maximum duration to 60 s. The test then calls
        // onWindowFocusChanged(true) so the menu shows the new value.
        shadowOf(settings).clickOnItem(2);
        assertEquals(60, RecordSettings.getMaxDuration());
        menu.onWindowFocusChanged(true);
        assertEquals(game.getString(R.string.m4399_record_menu_set_time, 60),
                text(menu, R.id.m4399_ope_id_record_menu_set, R.id.m4399_record_id_menu_prompt));

        menu.findViewById(R.id.m4399_id_record_menu_help).performClick();
        assertTrue(latest() instanceof RecordHelpDialog);
        // Quitting first asks for confirmation through a ConfirmDialog.
        menu.findViewById(R.id.m4399_id_record_menu_quit).performClick();
        assertTrue(latest() instanceof ConfirmDialog);

        menu.findViewById(R.id.m4399_ope_id_record_menu_my_video).performClick();
        nextEntry(MyVideoFragment.class.getName());
        // The recording entry opens RecordPermissionFragment with needsDynamicLoad false and
        // closes the menu.
        menu.findViewById(R.id.m4399_record_id_entrance_recording).performClick();
        nextEntry(RecordPermissionFragment.class.getName());
        assertFalse(manager.needsDynamicLoad);
        assertFalse(menu.isShowing());

        // Later entries open the menu at once.
        ScreenRecorder.start(game);
        menu = latest();
        assertTrue(menu instanceof RecordDialogs.RecordMenuDialog);
        // The edit entry opens the same fragment, but sets needsDynamicLoad to true.
        menu.findViewById(R.id.m4399_record_id_entrance_edit).performClick();
        nextEntry(RecordPermissionFragment.class.getName());
        assertTrue(manager.needsDynamicLoad);
    }

    @Test
    public void containerAsksAudioThenCaptureAndStartsTheService() {
        // The first argument is false here, where the trim-mode test passes true.
        manager.showContainer(game, false, true);
        // The container is built from the intent the manager started, so the fragment gets the
        // same entry extras.
        OperateActivity container = Robolectric.buildActivity(OperateActivity.class,
                nextEntry(RecordPermissionFragment.class.getName())).setup().get();
        Dialog intro = latest();
        // The intro lists two permission items, and accepting it requests RECORD_AUDIO first.
        assertEquals(2, ((LinearLayout) intro.findViewById(R.id.m4399_record_permission_item)).getChildCount());
        intro.findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(container).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted before onRequestPermissionsResult runs, so the fragment goes
        // on to request screen capture for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordPermissionFragment fragment = (RecordPermissionFragment) container.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(container).getNextStartedActivityForResult());

        // A refusal goes back to the menu (the help first) and closes the container.
        fragment.onActivityResult(2, Activity.RESULT_CANCELED, null);
        idleFor(10);
        assertTrue(container.isFinishing());
        assertTrue(latest() instanceof RecordHelpDialog);

        Intent data = grant();
        // On RESULT_OK, action 1 is sent to RecordService with the result code and the very same
        // data intent, as assertSame shows.
        fragment.onActivityResult(2, Activity.RESULT_OK, data);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, service.getIntExtra("RecordService.KEY_ACTION", 0));
        assertEquals(Activity.RESULT_OK, service.getIntExtra("RecordService.KEY_PERMISSION_CODE", 0));
        assertSame(data, service.getParcelableExtra("RecordService.KEY_PERMISSION_DATA"));
    }

    @Test
    public void serviceRecordsStopsAndStopsOnLowStorage() throws Exception {
        // Actions 1-4: foreground and prepared, recording, stopped, released.
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class, prepare());
        // startCommand(0, 1) passes flags 0 and start id 1. The manager's state then moves to 2,
        // becomes 3 once recording, and is 1 after destroy.
        RecordService service = controller.create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(2, manager.state);
        ShadowMediaRecorder recorder = shadowOf(service.recorder.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
        assertEquals(videos.getRecordPath(false), service.recorder.outputPath);
        service.onStartCommand(action(2), 0, 2);
        assertEquals(3, manager.state);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Once recording starts, exactly one task waits on the service's executor.
        assertEquals(1, service.executor.getQueue().size());
        service.onStartCommand(action(3), 0, 3);
        assertFalse(recorder.getState() == ShadowMediaRecorder.STATE_RECORDING);
        service.onStartCommand(action(4), 0, 4);
        // Action 4 clears the recorder and makes the service stop itself.
        assertNull(service.recorder);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertEquals(1, manager.state);

        // The periodic check finds too little room: the service stops and tells so.
        controller = Robolectric.buildService(RecordService.class, prepare());
        service = controller.create().startCommand(0, 1).get();
        service.onStartCommand(action(2), 0, 2);
        String path = service.recorder.outputPath;
        assertTrue(new File(path).createNewFile());
        // Drops the record directory to 100 total, 10 free and 10 available blocks, then runs the
        // StorageCheckTask directly instead of waiting for its schedule.
        ShadowStatFs.registerStats(videos.getRecordDir(), 100, 10, 10);
        new StorageCheckTask(new StartRecordingCallback(service, new StorageChecker())).run();
        assertTrue(service.insufficientStorage);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // The partial recording is still kept in the repository, and the storage dialog shows once
        // the looper advances 400 ms.
        assertNotNull(videos.findRecord(path));
        idleFor(400);
        assertTrue(latest() instanceof InsufficientStorageDialog);

        // The check at the recording's start finds too little room: the service stops and says so.
        service = Robolectric.buildService(RecordService.class, prepare()).create().startCommand(0, 1).get();
        service.onStartCommand(action(2), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(game.getString(R.string.m4399_record_insufficient_storage_space_tip), ShadowToast.getTextOfLatestToast());

        // Before Android 8 the foreground notification is built without a channel.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            service = Robolectric.buildService(RecordService.class, action(1)).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(notification);
            assertNull(notification.getChannelId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void longRecordingIsCutToTheLastSecondsAndExported() throws Exception {
        // The metadata says 45000 ms, which must be long enough to be cut. The extractor track
        // gives the cutter a 64 by 64 AVC video track to read.
        String path = videos.getRecordPath(true);
        assertTrue(new File(path).createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[64]);
        manager.checkVideoDuration(game, path);
        // The duration check sets STATE_CHECK_DURATION and sends action 3 to the service.
        assertEquals(RecordContainerManager.STATE_CHECK_DURATION, manager.state);
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("RecordService.KEY_ACTION", 0));
        // After 1100 ms of looper time the cut runs. It must leave one saved video with origin=2
        // and delete the source file.
        idleFor(1100);
        Started.waitFor(() -> videos.getAll().length == 1);
        VideoModel cut = videos.getAll()[0];
        assertFalse(new File(path).exists());
        assertTrue(cut.toString().contains("origin=2"));

        // Stop: the record file goes when asked, the service stops while recording.
        manager.state = RecordContainerManager.STATE_RECORDING;
        manager.stopRecording(game, true);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes written for the video row at id 1 are captured in copy, which lets the exported
        // size be compared.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), copy);
        final AtomicReference<Result<Void>> exported = new AtomicReference<>();
        manager.exportVideo(game, cut.getMp4(), exported::set);
        // exportVideo has called back by the time it returns, so no wait is needed. The copy must
        // match the mp4's length, and the inserted display name must be its file name.
        assertTrue(exported.get().isSuccess());
        assertEquals(new File(cut.getMp4()).length(), copy.size());
        assertEquals(new File(cut.getMp4()).getName(), resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    }

    @Test
    public void failedFfmpegLoadInTrimModeStopsTheService() throws Exception {
        // Trim mode with the capture prepared: the game's resume loads FFmpeg, whose stand-in file
        // is no library; closing the retry stops the service.
        manager.showContainer(game, true, true);
        // A prepared RecordService is started first, so there is a service for the failed load to
        // stop.
        Robolectric.buildService(RecordService.class, prepare()).create().startCommand(0, 1);
        new Instrumentation().callActivityOnResume(game);
        Started.waitFor(() -> latest() instanceof ConfirmDialog);
        latest().findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        assertEquals(RecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listsShowVideosAndDraftsAndDelete() throws Exception {
        // Three files exist on disk. gone.mp4 is saved without a file, and d.mp4 becomes a draft
        // of 65000 ms in the same database and table.
        for (String name : new String[]{"a.mp4", "b.mp4", "d.mp4"}) {
            assertTrue(new File(videos.getRecordDir(), name).createNewFile());
        }
        videos.save(new File(videos.getRecordDir(), "a.mp4").getPath(), 0);
        videos.save(new File(videos.getRecordDir(), "b.mp4").getPath(), 1);
        videos.save(new File(videos.getRecordDir(), "gone.mp4").getPath(), 0);
        long now = System.currentTimeMillis();
        VideoStore store = new VideoStore("m4399_record_videos.db", "videos");
        store.insert(new VideoModel("draft", 1, "", new File(videos.getRecordDir(), "d.mp4").getPath(), 65000, "", now, now, 0, "1"));

        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, new Intent(game, OperateActivity.class)
                .putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", MyVideoFragment.class.getName())).setup();
        OperateActivity activity = host.get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.m4399_record_video_grid_videos);
        // Only a.mp4 and b.mp4 are listed, so the saved entry without a file is left out. The
        // first shows a duration of "00:00".
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("00:00", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.m4399_record_video_item_duration)).getText().toString());

        // Edit, select all, delete and confirm remove both listed videos, leaving one row in the
        // repository.
        activity.findViewById(R.id.m4399_record_id_nav_tv_edit).performClick();
        activity.findViewById(R.id.m4399_record_video_all_select).performClick();
        activity.findViewById(R.id.m4399_ope_record_video_delete).performClick();
        latest().findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(1, videos.getAll().length);

        activity.findViewById(R.id.m4399_record_id_nav_tv_drafts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof DraftListFragment);
        grid = activity.findViewById(R.id.m4399_record_video_grid_videos);
        assertEquals(1, grid.getAdapter().getCount());
        // The draft's 65000 ms shows as minutes and seconds, "01:05".
        assertEquals("01:05", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.m4399_record_video_item_duration)).getText().toString());

        // Back on the list: a new draft comes in at the head unchecked, so the checked one is deleted.
        Runnable back = () -> {
            host.pause().resume();
            idleFor(800);
        };
        Runnable delete = () -> {
            activity.findViewById(R.id.m4399_ope_record_video_delete).performClick();
            latest().findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        };
        File d = new File(videos.getRecordDir(), "d.mp4");
        File e = new File(videos.getRecordDir(), "e.mp4");
        File f = new File(videos.getRecordDir(), "f.mp4");
        assertTrue(e.createNewFile() && f.createNewFile());
        store.insert(new VideoModel("e", 1, "", e.getPath(), 1000, "", now + 1, now + 1, 0, "1"));
        ((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.m4399_record_video_indicator)).performClick();
        back.run();
        delete.run();
        assertFalse(d.exists());
        assertTrue(e.exists());

        // A draft that became a video leaves the list with its check: the checked one left is deleted.
        store.insert(new VideoModel("f", 1, "", f.getPath(), 1000, "", now + 2, now + 2, 0, "1"));
        back.run();
        ((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.m4399_record_video_indicator)).performClick();
        store.deleteByKey("f");
        store.insert(new VideoModel("f", 0, "", f.getPath(), 1000, "", now + 2, now + 2, 0, "1"));
        back.run();
        delete.run();
        assertFalse(e.exists());
        assertTrue(f.exists());
    }
}
