/*
 * Gets the ffmpeg native library for the device's CPU ABI, checks it and loads it, reporting the
 * outcome to the callback given at construction. start acts at most once per instance and reports
 * success at once if any instance in the process has already loaded the library. Otherwise it asks
 * the server for upgrade info, checks the RSA-signed MD5 in the reply, and then either loads the
 * locally stored .so or downloads a new one. The stored path, MD5, URL and upgrade time are kept
 * in preferences, and a local file is used only when its MD5 matches. Failed steps show a
 * retry/close dialog, and an optional, caller-managed progress dialog tracks the download.
 */
package cn.m4399.operate.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.DownloadCallback;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.FileVerifier;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.MultiDownloadTask;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.CheckUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.RequestSigner;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.video.edit.ui.VideoEditProgressDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class FfmpegLibLoader {
    /**
     * Static, so it is shared by every loader in the process. It is set only after System.load
     * succeeds, and later start calls then skip the network.
     */
    private final static AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Maps Build.CPU_ABI values to the type code sent to the server; an ABI missing from the map
     * makes start fail with a not-supported message.
     */
    private final static Map<String, String> abiMap = new LinkedHashMap<>();

    static {
        // See: Build.CPU_ABI
        abiMap.put("armeabi", "1");
        abiMap.put("armeabi-v7a", "2");
        abiMap.put("arm64-v8a", "3");
        abiMap.put("x86", "4");
    }

    /**
     * Guards start per instance: every call after the first returns immediately.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Activity activity;
    private final SoPreferences prefs = new SoPreferences();
    private final Callback<Void> callback;
    /**
     * Non-null while the failure dialog is showing and cleared by its dismiss listener; it also
     * decides whether a new progress dialog is shown right away.
     */
    private ConfirmDialog upgradeDialog;
    private VideoEditProgressDialog progressDialog;

    public FfmpegLibLoader(@NonNull Activity activity, @NonNull Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Reports the generic message "failure" through reportFailure.
     */
    private void onFailure() {
        reportFailure("failure");
    }

    @NonNull
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKey = "-----BEGIN PUBLIC KEY-----\n"
                + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n"
                + "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n"
                + "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n"
                + "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n"
                + "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n"
                + "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n"
                + "6QIDAQAB\n"
                + "-----END PUBLIC KEY-----";

        // Strips the PEM header, footer and newlines so only the Base64 body remains, which
        // decodes to the X.509 SubjectPublicKeyInfo bytes that X509EncodedKeySpec expects.
        String cleanKeyData = publicKey.replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] key = Base64.decode(cleanKeyData, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Succeeds only when the recorded file passes checkSoFile and System.load accepts it. A failed
     * check also deletes the file and clears the preferences, while a load error reports failure
     * without clearing anything.
     */
    private void loadLocal() {
        String localSoPath = prefs.getPath();
        String md5 = prefs.getMd5();
        if (Logger.isEnabled()) {
            Logger.debugFormat("load local so: %s %s", localSoPath, md5);
        }
        if (checkSoFile(localSoPath, md5)) {
            if (loadLibrary(localSoPath)) {
                onLoadSuccess();
                return;
            }
        } else {
            // Cleanup invalid so file
            if (Logger.isEnabled()) Logger.debug("local so file corruption");
            clearLocalSo();
        }

        onFailure();
    }

    synchronized private void showProgressDialog() {
        // Only shows a dialog that createProgressDialog built and dismissProgressDialog has not
        // since cleared.
        if (progressDialog != null) progressDialog.show();
    }

    /**
     * Deletes the file named in preferences, if there is one, then resets all four stored keys,
     * with the upgrade time reset to 0.
     */
    private void clearLocalSo() {
        String soPath = prefs.getPath();
        if (CheckUtils.isNotEmpty(soPath)) {
            FileUtils.delete(soPath);
        }

        prefs.savePath("");
        prefs.saveDownloadUrl("");
        prefs.saveMd5("");
        prefs.saveUpgradeTime(0L);
    }

    private void onLoadSuccess() {
        if (Logger.isEnabled()) Logger.debug("ffmpeg dynamic load success");
        callback.onResult(Result.OK);
    }

    /**
     * Generate a file to save so.
     */
    @NonNull
    private File soFile(@NonNull Context context, @NonNull String abi, @NonNull String md5) {
        // Files go under filesDir/ROOT_DIR/ffmpeg and are named by ABI and MD5, so ABI arm64-v8a
        // with MD5 abc gives ffmpeg_arm64-v8a_abc.so, and a new MD5 gives a new file name.
        File file = new File(new File(context.getFilesDir(), AccountProvider.ROOT_DIR), "ffmpeg");
        FileUtils.mkdirs(file);
        return new File(file, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    synchronized private void updateProgress(long progress, long max) {
        if (progressDialog != null) {
            // The long values are cast to int for the dialog, and the maximum is set before the
            // progress.
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * Only one failure dialog exists at a time, and while one is showing a further call does
     * nothing with the callback it is given. Retry answers OK and close answers FAILED, and an
     * invalid activity answers FAILED without showing a dialog.
     */
    synchronized private void showUpgradeFailureDialog(@NonNull final Callback<Void> callback) {
        if (upgradeDialog == null) {
            if (ActivityChecker.isValid(activity)) {
                DialogConfig config = new DialogConfig();
                config.setWidth(ResourceUtils.dimenSize("m4399_dialog_width_304"));
                config.setTitle(ResourceUtils.stringId("m4399_ope_video_edit_upgrade_library_failure_title"));
                config.setCancelable(false);
                config.setPositiveButton(
                        ResourceUtils.stringId("m4399_action_retry"),
                        (dialog, which) -> {
                            dialog.dismiss();
                            callback.onResult(Result.OK);
                        }
                );
                config.setNegativeButton(
                        ResourceUtils.stringId("m4399_action_close"),
                        (dialog, which) -> {
                            dialog.dismiss();
                            callback.onResult(Result.FAILED);
                        }
                );
                upgradeDialog = new ConfirmDialog(
                        activity,
                        config,
                        ResourceUtils.stringId("m4399_ope_video_edit_upgrade_library_failure_message")
                );
                upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets the next failure build a new dialog, and any
                        // existing progress dialog is shown again.
                        upgradeDialog = null;
                        showProgressDialog();
                    }
                });
                upgradeDialog.show();
            } else {
                Logger.error("activity no valid");
                callback.onResult(Result.FAILED);
            }
        }
    }

    private void reportFailure(@NonNull String error) {
        if (Logger.isEnabled()) {
            Logger.debugFormat("ffmpeg dynamic load failure: %s", error);
        }
        // The caller receives code 3, not successful, with the error text: "failure" from
        // onFailure or a localized message for an unsupported ABI.
        callback.onResult(new Result<Void>(3, false, error));
    }

    private void saveLocalSo(@NonNull String url, @NonNull String path, @NonNull String md5) {
        // Only keep one so file.
        clearLocalSo();

        prefs.savePath(path);
        prefs.saveDownloadUrl(url);
        prefs.saveMd5(md5);
        // The upgrade time is stored as epoch milliseconds in string form.
        prefs.saveUpgradeTime(System.currentTimeMillis());
    }

    private boolean hasLocalSo() {
        return checkSoFile(prefs.getPath(), prefs.getMd5());
    }

    /**
     * The sign field is Base64 RSA data that decrypts with the embedded public key; the plaintext,
     * read as UTF-8, must equal the reply's md5. Any exception, such as bad Base64 or bad padding,
     * counts as unverified.
     */
    private boolean verifySignature(@NonNull SoUpgradeInfo info) {
        /*
          Verify signature
         */
        try {
            byte[] bytes = decryptRsa(Base64.decode(info.getSign(), Base64.DEFAULT));
            String md5 = new String(bytes, "UTF-8");
            return md5.equals(info.getMd5());
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * All three checks must pass: a non-empty path, a non-empty MD5, and a file whose MD5 matches.
     */
    private boolean checkSoFile(@NonNull String soPath, @NonNull String md5) {
        return CheckUtils.isNotEmpty(soPath)
                && CheckUtils.isNotEmpty(md5)
                && FileVerifier.checkMd5(soPath, md5);
    }

    /**
     * Sends the ABI type code and the currently stored MD5 (empty when there is none) to the
     * server. A failed request or a bad signature falls back to checkLocalOrFetch, no upgrade flag
     * loads the local file, and an upgrade flag downloads to the soFile path.
     */
    private void fetchUpgradeInfo() {
        final String abi = Build.CPU_ABI;
        final String abiType = abiType(abi);
        if (abiType == null) {
            reportFailure(ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        params.put("gamekey", AppContext.getInstance().getConfig().getGameKey());
        params.put("type", abiType);
        params.put("md5", prefs.getMd5());

        // Signs the parameters for this URL with the given secret, and the signed map is what the
        // request sends.
        final Map<String, String> signedParams = RequestSigner.sign(
                "https://m.operate-api.example/openapiv2/abiLoad-get.html",
                params,
                "YOUR_SIGN_SECRET"
        );
        ApiRequest request = ApiRequest.create();
        request.url("https://m.operate-api.example/openapiv2/abiLoad-get.html");
        request.params(signedParams);
        request.send(SoUpgradeInfo.class, new Callback<SoUpgradeInfo>() {

                    @Override
                    public void onResult(Result<SoUpgradeInfo> result) {
                        if (!result.isSuccess() || !verifySignature(result.getData())) {
                            checkLocalOrFetch();
                            return;
                        }

                        SoUpgradeInfo info = result.getData();
                        // Without an upgrade flag the stored file is loaded as it is; if that file
                        // is missing or does not match, loadLocal reports failure rather than
                        // downloading.
                        if (!info.isUpgrade()) {
                            loadLocal();
                            return;
                        }

                        final String path = soFile(
                                activity,
                                abi,
                                info.getMd5()
                        ).getPath();
                        downloadSo(info.getUrl(), path, info.getMd5());
                    }
                });
    }

    /**
     * Counts as downloaded only when the task succeeds and its message is not the MD5-error
     * string. An MD5 error deletes the file at path, and every failure offers a retry with the
     * same url, path and md5.
     */
    private void downloadSo(@NonNull final String url, @NonNull final String path, @NonNull final String md5) {
        final String referer = "https://m.operate-api.example/openapiv2/abiLoad-get.html";
        final MultiDownloadTask task = new MultiDownloadTask(new DownloadCallback<Void>() {

            @Override
            public void onComplete(Result<Void> result) {
                super.onComplete(result);

                boolean downloaded = result.isSuccess();
                // An MD5 mismatch is detected by comparing the result message with the localized
                // md5-error string resource.
                boolean md5Mismatch = ResourceUtils.getString(ResourceUtils.stringId("m4399_download_error_md5"))
                        .equals(result.getMessage());
                if (downloaded && !md5Mismatch) {
                    saveLocalSo(url, path, md5);
                    loadLocal();
                } else {
                    // File corruption
                    if (md5Mismatch) {
                        FileUtils.delete(path);
                    }
                    retryDownload(url, path, md5);
                }
            }

            @Override
            public void onProgress(long... values) {
                super.onProgress(values);

                // values[0] is used as the bytes done and values[1] as the total.
                updateProgress(values[0], values[1]);
            }
        }, Collections.singletonMap("Referer", referer));
        // The task gets the Referer header set to the upgrade API URL and runs with url, target
        // path and expected md5.
        task.execute(url, path, md5);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(@NonNull String libPath) {
        try {
            // System.load needs an absolute path, and any Throwable, such as UnsatisfiedLinkError,
            // makes this return false.
            System.load(libPath);
            markLoaded(libPath);
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Used when the server reply cannot be used: a valid local file is loaded; otherwise retry
     * asks the server again and close reports failure.
     */
    private void checkLocalOrFetch() {
        if (hasLocalSo()) {
            loadLocal();
        } else {
            showUpgradeFailureDialog(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        fetchUpgradeInfo();
                    } else {
                        onFailure();
                    }
                }
            });
        }
    }

    private void markLoaded(@NonNull final String libPath) {
        // Sets the process-wide flag that start checks.
        FfmpegLibLoader.loaded.set(true);
    }

    private void retryDownload(@NonNull final String url, @NonNull final String path, @NonNull final String md5) {
        showUpgradeFailureDialog(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    downloadSo(url, path, md5);
                } else {
                    onFailure();
                }
            }
        });
    }

    @Nullable
    private String abiType(@NonNull String abi) {
        // Returns null for an ABI that is not in abiMap, such as "mips".
        return abiMap.containsKey(abi) ? abiMap.get(abi) : null;
    }

    synchronized public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets a later createProgressDialog build a fresh dialog.
            progressDialog = null;
        }
    }

    synchronized public void createProgressDialog() {
        if (progressDialog == null) {
            // With an invalid activity no dialog is created, so later progress updates and show
            // calls do nothing.
            if (!ActivityChecker.isValid(activity)) {
                Logger.error("activity no valid");
                return;
            }

            DialogConfig config = new DialogConfig();
            config.setLayout(ResourceUtils.layoutId("m4399_ope_progress_dialog"));
            config.setWidth(ResourceUtils.dimenSize("m4399_dialog_width_304"));
            config.setTheme(ResourceUtils.styleId("m4399.Theme.Dialog.Base"));
            config.setCancelable(false);
            config.setTitle(ResourceUtils.stringId("m4399_ope_loading"));
            progressDialog = new VideoEditProgressDialog(activity, config) {
                @Override
                protected void setupViews() {
                    super.setupViews();

                    // The dialog starts at 0 of 100 until the first download progress replaces
                    // both values.
                    setMax(100);
                    setProgress(0);
                }
            };
            // 说明文件下载失败，弹窗存在，不用弹出进度弹窗
            if (upgradeDialog == null) progressDialog.show();
        }
    }

    public void start() {
        // compareAndSet lets only one call per instance go on, even when start is called from
        // several threads.
        if (!started.compareAndSet(false, true)) return;

        // If another instance has already loaded the library, success is reported without any
        // network request.
        if (loaded.get()) {
            onLoadSuccess();
            return;
        }

        // Fetch upgrade info.
        fetchUpgradeInfo();
    }

    /**
     * Decrypt with RSA.
     *
     * @param content content
     * @return array of plaintext
     */
    @NonNull
    public byte[] decryptRsa(@NonNull byte[] content) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidKeySpecException,
            InvalidKeyException {
        // Decrypts with the public key under PKCS#1 v1.5 padding, so it recovers data the server
        // encrypted with the matching private key; the key is parsed again on each call.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(content);
    }

    /**
     * Wraps the four preference keys; both getters return an empty string when unset, which
     * checkSoFile treats as having no local file.
     */
    private static class SoPreferences {
        public void saveUpgradeTime(long time) {
            Prefs.putString("ffmpeg_so_upgrade_time", String.valueOf(time));
        }

        public void saveDownloadUrl(@NonNull String url) {
            Prefs.putString("ffmpeg_so_download_url", url);
        }

        @NonNull
        public String getMd5() {
            return Prefs.getString("ffmpeg_so_md5", "");
        }

        public void saveMd5(@NonNull String md5) {
            Prefs.putString("ffmpeg_so_md5", md5);
        }

        @NonNull
        public String getPath() {
            return Prefs.getString("ffmpeg_so_path", "");
        }

        public void savePath(@NonNull String path) {
            Prefs.putString("ffmpeg_so_path", path);
        }
    }

    /**
     * isSuccess requires code 200 and a result key, and parse then reads md5, url, sign and the
     * upgrade flag from the object it is given.
     */
    private static class SoUpgradeInfo implements ResponseParser {
        private boolean upgrade;
        private String md5;
        private String sign;
        private String url;

        public boolean isUpgrade() {
            return upgrade;
        }

        @NonNull
        public String getMd5() {
            return md5;
        }

        @NonNull
        public String getSign() {
            return sign;
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int status, JSONObject result) {
            JsonChecker checker = new JsonChecker();
            checker.expectInt(200, "code");
            checker.requireKey("result");
            return checker.check(result);
        }

        @Override
        public void parse(JSONObject result) {
            md5 = result.optString("md5");
            url = result.optString("url");
            // The flag is true only for the value 1; any other value, or a missing key, gives
            // false.
            upgrade = result.optInt("isUpgrade", 0) == 1;
            result.optString("time");
            sign = result.optString("sign");
        }
    }
}
