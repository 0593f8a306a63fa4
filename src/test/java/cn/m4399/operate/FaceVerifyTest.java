/*
 * Covers the face-detect request, the mapping of the face SDK's result into FaceVerifyResult, and
 * the reports real-name verification sends to the monitor path. All of it runs against the local
 * server inside a fresh Started per test. Callbacks store their answers in AtomicReferences, which
 * the test polls with Started.waitFor or reads directly when the answer comes before the call
 * returns.
 */
package cn.m4399.operate;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.faceverify.FaceDetect;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The face-detect request with its dialogs, and the face SDK's result. */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    private static final String FACE_DETECT = "/openapiv2/faceDetect-index.html";
    private static final String MONITOR = "/facedetector/monitor.html";
    private Started started;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        server = started.server;
    }

    @After
    public void tearDown() {
        started.stop();
    }

    @Test
    public void faceDetectGivesTheStatusPopupOrTheQuitWarning() throws Exception {
        // AtomicReference gives the anonymous callback a final holder it can set and gives the
        // test a value it can poll.
        final AtomicReference<Result<FaceVerifyInfo>> answer = new AtomicReference<>();
        Callback<FaceVerifyInfo> callback = new Callback<FaceVerifyInfo>() {
            @Override
            public void onResult(Result<FaceVerifyInfo> result) {
                answer.set(result);
            }
        };
        // The status name and the scene label become the key and type params. The reply is read
        // into a FaceVerifyInfo with a status and three buttons whose actions are checked.
        FaceDetect.requestFaceDetect(null, FaceDetect.FaceStatus.fail.name(), FaceDetect.Scene.play.label, callback);
        Started.waitFor(() -> answer.get() != null);
        StubServer.Request request = server.take(FACE_DETECT, 1000);
        assertEquals("fail", request.params.get("key"));
        assertEquals("play", request.params.get("type"));
        assertEquals(AccountProvider.getInstance().getDevice(), request.params.get("device"));
        FaceVerifyInfo info = answer.get().data();
        assertEquals(FaceDetect.FaceStatus.fail.getCode(), info.status);
        assertEquals("face_detect", info.primaryButton.action);
        assertEquals("exit_game", info.secondaryButton.action);
        assertEquals("switch_account", info.changeAccount.action);

        // A refused request (a scene the server doesn't know) shows the warning whose one
        // button quits; the callback is not called.
        answer.set(null);
        // The wait is on the latest dialog rather than on the callback, since no answer comes down
        // this path.
        FaceDetect.requestFaceDetect(null, FaceDetect.FaceStatus.limit.name(), "no-scene", callback);
        server.take(FACE_DETECT, 5000);
        Started.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertNull(answer.get());
    }

    @Test
    public void faceSdkResultsBecomeFaceVerifyResults() {
        // A null SDK result maps to code 422.
        assertEquals(422, FaceVerifyResult.fromVerifyResult(null).code);

        WbFaceVerifyResult failed = new WbFaceVerifyResult();
        // The error code string 66660011 becomes the numeric code. describeError joins domain,
        // code, description and reason with colons.
        failed.setError(new WbFaceError("WBFaceErrorDomainCompareServer", "66660011", "face mismatch", "low similarity"));
        FaceVerifyResult result = FaceVerifyResult.fromVerifyResult(failed);
        assertFalse(result.isSuccess());
        assertEquals(66660011, result.code);
        assertEquals("WBFaceErrorDomainCompareServer:66660011:face mismatch:low similarity", result.describeError());

        WbFaceVerifyResult verified = new WbFaceVerifyResult();
        // A success maps to code 200, and toMap keeps similarity as the given string.
        verified.setIsSuccess(true);
        verified.setLiveRate("99");
        verified.setSimilarity("88");
        result = FaceVerifyResult.fromVerifyResult(verified);
        assertTrue(result.isSuccess());
        assertEquals(200, result.code);
        assertEquals("88", result.toMap().get("similarity"));
        assertNotNull(result.toString());
    }

    @Test
    public void realNameVerificationIsReportedToTheMonitor() throws Exception {
        // The face SDK stand-in has no camera: the verification ends without a result.
        final AtomicReference<String> heard = new AtomicReference<>();
        // The listener must have run before verifyFace returns, because heard is read right after
        // with no wait.
        RealNameApi.verifyFace(null, "game", "u1", "tok", new FaceVerifyListener() {
            @Override
            public void onResult(int code, String message, String extra) {
                heard.set(code + "|" + message + "|" + extra);
            }
        });
        // The last part of the message is the token passed in, which the report also sends as
        // orderNo.
        assertEquals("422|人脸识别组件不可用|tok", heard.get());
        StubServer.Request report = server.take(MONITOR, 5000);
        assertEquals("verify", report.params.get("action"));
        assertEquals("u1", report.params.get("uid"));
        assertEquals("tok", report.params.get("orderNo"));
        // params is a JSON string, and its isSuccess is read as the string "false".
        assertEquals("false", new JSONObject(report.params.get("params")).getString("isSuccess"));
        assertEquals(AccountProvider.getInstance().getDeviceId(), report.params.get("device"));

        // The user's second string is expected as orderNo, and the result's data is expected
        // inside params of the report sendWithLog posts.
        FaceMonitorReport.create("result", new UserInfo("u2", "o2"))
                .putResult(new Result<>(200, true, "ok", "data")).sendWithLog();
        report = server.take(MONITOR, 5000);
        assertEquals("o2", report.params.get("orderNo"));
        assertEquals("data", new JSONObject(report.params.get("params")).getString("data"));
    }
}
