/*
 * Drives FfmpegLoader against the stub server's abiLoad-get answer and the file it points to, then
 * checks CommandBuilder's argument order. Each test gets a fresh Started in setUp. That routes
 * ApiRequest to the stub server and launches GameActivity, and tearDown stops it so the host
 * property and server do not carry into the next test. Loads report through a Result callback
 * parked in an AtomicReference, and Started.waitFor runs the main looper until that reference is
 * set or a dialog shows. Every load here is expected to end with a failed Result, since the served
 * file is no native library.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.DownloadCallback;
import cn.m4399.operate.MultiDownloadTask;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.example.GameActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * FfmpegLoader against the stand-in's abiLoad-get and its file, and CommandBuilder. The
 * stand-in can't sign (blank sign), and its file is no native library, so a load ends failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FfmpegLoaderTest {
    /**
     * The path passed to the server's take, so only requests the loader sends to abiLoad-get are
     * picked up.
     */
    private static final String GET = "/openapiv2/abiLoad-get.html";
    private Started started;

    @Before
    public void setUp() throws Exception {
        started = new Started();
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /**
     * Presses the negative button of the loader's ConfirmDialog; the tests expect the pending load
     * callback to get a failed Result after this.
     */
    private static void clickClose(Dialog dialog) {
        dialog.findViewById(R.id.m4399_ope_id_btn_negative).performClick();
    }

    @Test
    public void unsignedAnswerOffersRetryThenFails() throws Exception {
        // The loader calls back asynchronously, so the Result is kept here and polled with
        // waitFor.
        final AtomicReference<Result<Void>> result = new AtomicReference<>();
        new FfmpegLoader(started.game).load(result::set);
        // take waits up to 5000 ms. The query must carry the game key and this device, a type from
        // 1 to 4, and an empty md5 at this point.
        StubServer.Request request = started.server.take(GET, 5000);
        assertEquals(GameActivity.GAME_KEY, request.params.get("gamekey"));
        assertEquals(AccountProvider.getInstance().getDevice(), request.params.get("device"));
        assertTrue(request.params.get("type").matches("[1-4]"));
        assertEquals("", request.params.get("md5"));

        // The answer carries no sign, so instead of downloading the loader shows a retry dialog;
        // closing it must end the load with a failure.
        Started.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        clickClose(ShadowDialog.getLatestDialog());
        Started.waitFor(() -> result.get() != null);
        assertFalse(result.get().isSuccess());
    }

    @Test
    public void downloadedFileIsCheckedAndStoredOneIsLoaded() throws Exception {
        // Queries abiLoad-get directly with type 2 to get the URL and md5 the loader would
        // receive, and asserts that isUpgrade is 1.
        final AtomicReference<ApiResponse> info = new AtomicReference<>();
        ApiRequest request = ApiRequest.get();
        request.url("https://m.operate-api.example" + GET);
        request.param("type", "2");
        request.execute(r -> info.set(r.getData()));
        Started.waitFor(() -> info.get() != null);
        JSONObject so = info.get().json().getJSONObject("result");
        assertEquals(1, so.getInt("isUpgrade"));
        String md5 = so.getString("md5");

        // The download of the URL is checked against the md5 given for it.
        final String path = new File(started.game.getFilesDir(), "ffmpeg.so").getPath();
        final AtomicReference<Result<Void>> done = new AtomicReference<>();
        final AtomicLong progress = new AtomicLong();
        DownloadCallback<Void> callback = new DownloadCallback<Void>() {
            @Override
            public void onComplete(Result<Void> result) {
                done.set(result);
            }

            @Override
            public void onProgress(long... values) {
                progress.set(values[0]);
            }
        };
        // An md5 of "0" cannot match the file, so this first download must end with the md5 error
        // string. The second run passes the md5 from the answer and succeeds. Both send a Referer
        // header of "x".
        new MultiDownloadTask(callback, Collections.singletonMap("Referer", "x")).execute(so.getString("url"), path, "0");
        Started.waitFor(() -> done.get() != null);
        assertEquals(started.game.getString(R.string.m4399_download_error_md5), done.get().getMessage());
        done.set(null);
        new MultiDownloadTask(callback, Collections.singletonMap("Referer", "x")).execute(so.getString("url"), path, md5);
        Started.waitFor(() -> done.get() != null);
        assertTrue(done.get().isSuccess());
        // The last value passed to onProgress must equal the saved file's length in bytes, so the
        // first value counts bytes done.
        assertEquals(new File(path).length(), progress.get());

        // A stored file whose md5 holds is loaded without a dialog; it is no library, so that fails.
        Prefs.putString("ffmpeg_so_path", path);
        Prefs.putString("ffmpeg_so_md5", md5);
        final AtomicReference<Result<Void>> loaded = new AtomicReference<>();
        new FfmpegLoader(started.game).loadWithProgress(false, loaded::set);
        Started.waitFor(() -> loaded.get() != null);
        assertFalse(loaded.get().isSuccess());
        assertEquals(path, Prefs.getString("ffmpeg_so_path", ""));

        // A changed stored file fails its check: the retry dialog again.
        FileWriter writer = new FileWriter(path);
        writer.write("changed");
        writer.close();
        loaded.set(null);
        new FfmpegLoader(started.game).loadWithProgress(false, loaded::set);
        Started.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        // A fresh abiLoad-get request within 1000 ms shows the loader asked the server again after
        // the stored check failed.
        assertNotNull(started.server.take(GET, 1000));
        clickClose(ShadowDialog.getLatestDialog());
        // There is no waitFor here: the result must already be set by the click, or this line
        // throws on a null Result.
        assertFalse(loaded.get().isSuccess());
    }

    @Test
    public void commandBuilderListsArgumentsInOrder() {
        // Each call appends its flag and value in call order. startTime and duration take
        // milliseconds and are written with an "ms" suffix, so 1500 becomes "1500ms". addRaw
        // appends its text with no flag, here the output file last.
        String[] args = new CommandBuilder().overwrite().threads(2).startTime(1500).duration(30000).input("in.mp4")
                .videoCodec("copy").audioCodec("copy").addRaw("out.mp4").toArray();
        assertArrayEquals(new String[]{"-y", "-threads", "2", "-ss", "1500ms", "-t", "30000ms", "-i", "in.mp4",
                "-vcodec", "copy", "-acodec", "copy", "out.mp4"}, args);
    }
}
