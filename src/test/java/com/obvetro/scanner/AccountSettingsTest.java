/*
 * Robolectric tests that drive the account and settings screens through their real activities,
 * services and dialogs, against the server that StandInServer starts once for the class. Each test
 * builds screens with Robolectric, clicks views, hands back activity results, and then checks
 * screen text, started intents, broadcasts, preferences, cache files and the server's saved JSON
 * state. The helpers share a pattern: idle and await step the paused main looper and sleep between
 * steps so the app's worker threads can answer. follow takes the next started intent off the queue
 * and builds that activity, while row and rowText read RecyclerView rows once layout has run.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.service.BaseService;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.AboutActivity;
import com.obvetro.scanner.ui.AgreementActivity;
import com.obvetro.scanner.ui.CameraActivity;
import com.obvetro.scanner.ui.LoginActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.PSWActivity;
import com.obvetro.scanner.ui.SetActivity;
import com.obvetro.scanner.ui.WoActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.CrashHandler;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.EditTextPWD;
import com.obvetro.scanner.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 90-99: the "me" page, login, membership, WeChat answer, updates, settings, PIN, About, log mail, account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountSettingsTest {

    /**
     * Runs once for the whole class, so every test talks to the same server. Nothing here clears
     * that server's users or orders between tests, so tests find their own records by the current
     * user id.
     */
    @BeforeClass
    public static void server() throws Exception {
        // The warm-up request below needs the server already listening. It only opens and closes
        // the stream to pay the one-time connection cost, and the answer body is thrown away.
        StandInServer.start();
        // the JVM's first TLS connection takes longer than the app's 1 s account and sys-params waits
        new java.net.URL("https://cloud.example/api/sys-params/clients").openStream().close();
    }

    /**
     * Each test is a fresh install: FileProvider keeps its roots and AppPrefs its preferences object in
     * statics, both of the previous test's app folders (so the device id, hence the account, would carry over).
     */
    @Before
    public void freshInstall() throws Exception {
        // Runs before each test body, ahead of any activity the test builds, so every screen in
        // the test sees that test's own app folders and preferences.
        com.obvetro.scanner.host.FreshInstall.reset();
    }

    /**
     * The shared Robolectric application. Tests use it to reach the shadows of the package
     * manager, the notification manager, the clipboard, sent broadcasts and started services.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Moves the paused main looper's clock forward by 100 ms and runs every task due in that
     * window. Work posted with a longer delay stays queued until later calls move the clock far
     * enough.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each of 100 ms of looper time plus 50 ms of real sleep. That allows
        // about 20 s of looper time and 10 s of wall time before the test fails. The condition is
        // checked after each idle, so even a condition that is already true costs one idle round.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // idle only runs main-thread work, so this real sleep is what gives background threads
            // time to finish network calls and post their results.
            Thread.sleep(50);
        }
        // The message names the awaited event, which tells which wait failed.
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Pass null to accept any matching dialog. Pass the dialog already on screen to wait for a
     * newer one. The dialog is looked up again after the wait and returned.
     */
    private static Dialog awaitDialog(final Dialog old) throws Exception {
        await("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = LaunchScreen.shownDialog();
                // Only dialogs whose layout has btn_ok count, so a dialog with another layout does
                // not end the wait.
                return d != null && d != old && d.findViewById(R.id.btn_ok) != null;
            }
        });
        return LaunchScreen.shownDialog();
    }

    /**
     * Throws if the id is missing from the dialog or its view is not a TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Reads the app's custom toast layout and not the toast's plain text. Callers reset
     * ShadowToast and wait for a toast first, because with no toast getLatestToast gives null and
     * this line throws.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText().toString();
    }

    /** Starts the activity the given one started last, with the same intent; checks its class. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second follow from the
        // same activity sees the next start and not this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its views are ready
        // and its first loads have begun.
        return Robolectric.buildActivity(cls, next).setup();
    }

    /**
     * The class qualifiers fix the screen at 360x640 dp, which decides how many rows are laid out.
     */
    private static View row(Activity a, int position) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        // The idle lets the list lay out pending adapter changes first.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the next
        // line then throws.
        idle();
        return rcv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    /** The home screen (CameraActivity), then its "me" button: the WoActivity it starts, loaded. */
    private static WoActivity mePage() throws Exception {
        // A back camera is registered and the permissions are granted so CameraActivity finds a
        // camera and the permissions it checks already given when it is set up.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The rl_wo view starts WoActivity, and follow then picks it up.
        camera.findViewById(R.id.rl_wo).performClick();
        final WoActivity wo = follow(camera, WoActivity.class).get();
        final SwipeRefreshLayout spinner = wo.findViewById(R.id.swipeRefreshLayout);
        // The app waits 1 s for each account and sys-params answer and leaves the rows blank after that;
        // the user then refreshes (the title's refresh icon).
        for (int attempt = 0; attempt < 3 && !rowText(wo, 2, R.id.tv_subTitle).matches(".+ / .+"); attempt++) {
            if (attempt > 0) {
                // Refresh is pressed only from the second round, after the first load has ended
                // without the space row.
                wo.findViewById(R.id.iv_refresh).performClick();
            }
            // If the spinner never started, the first check already passes and the round ends
            // after one idle.
            await("the me page's load", new Callable<Boolean>() {
                public Boolean call() {
                    return !spinner.isRefreshing();
                }
            });
        }
        // The subtitle is used as the failure message, so a failed load shows what the row held.
        assertTrue(rowText(wo, 2, R.id.tv_subTitle), rowText(wo, 2, R.id.tv_subTitle).matches(".+ / .+"));
        return wo;
    }

    private static String userId() {
        return AppPrefs.getInstance().getString("KEY_STR_USERID");
    }

    /** The stand-in server's stored state (orders, users, ...). */
    private static JSONObject serverState() throws Exception {
        // The state file sits under the directory in the stub.data system property, or
        // target/stub-data when it is unset. It is read again on each call, so it shows the
        // server's latest write.
        File state = new File(System.getProperty("stub.data", "target/stub-data"), "state.json");
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"));
    }

    /** Logs in on LoginActivity started from the me page's phone row; returns the me page's activity result. */
    private static LoginActivity login(WoActivity wo, String phone, String code) throws Exception {
        // Row 1 is the login row. follow checks that it started LoginActivity and builds it with
        // that same intent.
        row(wo, 1).performClick();
        final LoginActivity login = follow(wo, LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        // The reset makes the wait below end only on a toast from this attempt, and not on an
        // older one.
        ShadowToast.reset();
        login.findViewById(R.id.tv_login).performClick();
        await("the login answer", new Callable<Boolean>() {
            public Boolean call() {
                // There are two outcomes: success finishes LoginActivity, and failure leaves it
                // open with a toast.
                return login.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
        // The LoginActivity is returned so the caller can check isFinishing, the toast and the
        // result code.
        return login;
    }

    // ------------------------------------------------------------------ job 90, 99

    @Test
    public void mePageShowsAccountCloudSpaceAndOpensItsRows() throws Exception {
        WoActivity wo = mePage();
        // job 99: the account (createAndUpd) and the sys-params, both cached
        String id = userId();
        assertFalse(id.isEmpty());
        // The account and sys-params answers are both written to the cache files .ACC and .SYS,
        // which the me page uses.
        assertTrue(FileUtil.readCache(".ACC").contains(id));
        assertTrue(FileUtil.readCache(".SYS").contains("ADR_CLOUD_SPACE_SIZE"));
        assertFalse(AppPrefs.getInstance().getString("KEY_STR_WATER_CODE").isEmpty());
        // The server has a user record under the same id the app saved, which shows the account
        // was created on first start.
        assertTrue(serverState().getJSONObject("users").has(id));
        // header: not a member; the login row; the cloud space of a non-member: used (0) of 500 MB
        assertEquals("518 " + id, rowText(wo, 0, R.id.tv_userId));
        assertEquals(wo.getString(R.string.wo_not_vip), rowText(wo, 0, R.id.tv_vipIndicater));
        assertEquals(wo.getString(R.string.wo_login), rowText(wo, 1, R.id.tv_title));
        // 500 MB is 500 * 1024 * 1024 = 524288000 bytes. Both sides go through
        // FileUtil.formatFileSize, so the check does not depend on how sizes are printed.
        assertEquals(FileUtil.formatFileSize(0) + " / " + FileUtil.formatFileSize(500L * 1024 * 1024),
                rowText(wo, 2, R.id.tv_subTitle));

        row(wo, 0).performClick();
        Intent member = shadowOf(wo).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        // The member screen learns it was opened from the me page. The order it makes later
        // carries the same "ME" value as orderFrom.
        assertEquals("ME", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        row(wo, 1).performClick();
        // The login row starts LoginActivity for a result, so it is read from the for-result
        // queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(wo).getNextStartedActivityForResult().intent.getComponent().getClassName());
        row(wo, 4).performClick();
        assertEquals(SetActivity.class.getName(), shadowOf(wo).getNextStartedActivity().getComponent().getClassName());
        row(wo, 5).performClick();
        Intent help = shadowOf(wo).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), help.getComponent().getClassName());
        // The help row opens AgreementActivity with type 2. The About screen opens types 0 and 1.
        assertEquals(2, help.getIntExtra("type", -1));
        row(wo, 3).performClick();
        // The share row first writes share.png into the pic folder. A non-empty file shows the
        // picture was rendered.
        assertTrue(new File(FileUtil.getSubDir("pic"), "share.png").length() > 0);
    }

    // ------------------------------------------------------------------ job 91

    @Test
    public void loginByPhoneBindsTheNumberAndTheMePageShowsIt() throws Exception {
        WoActivity wo = mePage();
        // This gives "139" and then 8 digits. Example: nanoTime ending in ...01234567 gives
        // 1234567 % 100000000 + 100000000 = 101234567, and dropping the leading 1 gives
        // "01234567", so the phone is "13901234567". Adding 100000000 keeps leading zeros, so the
        // phone always has 11 digits and changes between runs.
        String phone = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
        LoginActivity wrong = login(wo, phone, "000000");
        // A refused code leaves the login screen open with the login_failure toast.
        assertFalse(wrong.isFinishing());
        assertTrue(toastText().startsWith(wrong.getString(R.string.login_failure)));

        // The code the server accepts is the phone's last six digits. For "13901234567" that is
        // "234567".
        LoginActivity login = login(wo, phone, phone.substring(phone.length() - 6));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, serverState().getJSONObject("users").getJSONObject(userId()).getString("phoneNumber"));
        // Hands RESULT_OK back to WoActivity with the intent it started for result, as the system
        // does after LoginActivity finishes. This makes the me page reload and show the bound
        // phone.
        shadowOf(wo).receiveResult(shadowOf(wo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        final WoActivity me = wo;
        await("the phone row", new Callable<Boolean>() {
            public Boolean call() {
                return rowText(me, 1, R.id.tv_title).equals(me.getString(R.string.wo_logined));
            }
        });
        // The bound number is shown masked with asterisks.
        assertTrue(rowText(wo, 1, R.id.tv_subTitle).contains("*"));
    }

    // ------------------------------------------------------------------ job 92

    private static ActivityController<MemberActivity> memberFromMePage(WoActivity wo) throws Exception {
        // The controller is returned, not only the activity, so the caller can drive pause, resume
        // and destroy.
        row(wo, 0).performClick();
        ActivityController<MemberActivity> c = follow(wo, MemberActivity.class);
        final MemberActivity member = c.get();
        await("the sell packages", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView plans = member.findViewById(R.id.nrcv);
                // The purchase buttons are pressed only after all three plans have loaded from the
                // server.
                return plans.getAdapter() != null && plans.getAdapter().getItemCount() == 3;
            }
        });
        return c;
    }

    @Test
    public void memberPurchaseStaysUnpaidAndLeavingSaysPayFail() throws Exception {
        WoActivity wo = mePage();
        ActivityController<MemberActivity> c = memberFromMePage(wo);
        MemberActivity member = c.get();
        String id = userId();

        // Alipay: the order is made, the SDK answers cancelled, the app offers to continue
        member.findViewById(R.id.tv_continue).performClick();
        // The Alipay SDK answers cancelled here, and the app then offers to continue paying in a
        // dialog.
        Dialog retry = awaitDialog(null);
        assertEquals(member.getString(R.string.warning_continue_pay), text(retry, R.id.btn_ok));
        // The unpaid order is already in the server state, so it was created before the payment
        // step.
        JSONObject order = lastOrder(id);
        assertEquals("ALIPAY", order.getString("channel"));
        assertEquals("ME", order.getString("orderFrom"));
        assertEquals("UNPAID", order.getString("status"));
        // Cancel in the retry dialog closes the member screen.
        retry.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(member.isFinishing());

        // WeChat: not installed, then installed (the real SDK gets the PayReq; WeChat never answers OK)
        c = memberFromMePage(wo);
        member = c.get();
        member.findViewById(R.id.ll_wx).performClick();
        member.findViewById(R.id.tv_continue).performClick();
        Dialog notInstalled = awaitDialog(null);
        // The package manager does not know com.tencent.mm yet, so the app shows the not-installed
        // warning instead of creating an order.
        assertEquals(member.getString(R.string.warning_wx_app_not_installed), text(notInstalled, R.id.tv_message));
        notInstalled.dismiss();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Once this package is registered, the app sees WeChat as installed on the next press.
        shadowOf(app().getPackageManager()).installPackage(wechat);
        // The newest order id is saved so the wait below can notice the WeChat order by its new
        // id.
        final String before = lastOrder(id).getString("orderId");
        final String user = id;
        member.findViewById(R.id.tv_continue).performClick();
        await("the WeChat order", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !lastOrder(user).getString("orderId").equals(before);
            }
        });
        assertEquals("UNPAID", lastOrder(id).getString("status"));
        // Half a second of real time passes, then the screen is paused and resumed, as if
        // returning from WeChat without an answer. The continue button must be usable again after
        // that.
        Thread.sleep(500);
        c.pause().resume();
        assertTrue(member.findViewById(R.id.tv_continue).isEnabled());
        // Destroying the member screen without a pay answer sends actionPayFail.
        c.pause().stop().destroy();
        boolean payFail = false;
        // The shadow keeps every broadcast the app has sent, so a match anywhere in the list
        // counts.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            payFail |= MemberActivity.actionPayFail.equals(sent.getAction());
        }
        assertTrue(payFail);
    }

    /**
     * Among the orders whose userId matches, picks the one whose orderId is greatest by
     * String.compareTo. The assertion fails when the user has no order.
     */
    private static JSONObject lastOrder(String userId) throws Exception {
        JSONObject orders = serverState().optJSONObject("orders");
        JSONObject last = null;
        for (Iterator<String> it = orders.keys(); it.hasNext(); ) {
            JSONObject o = orders.getJSONObject(it.next());
            if (o.getString("userId").equals(userId)
                    && (last == null || o.getString("orderId").compareTo(last.getString("orderId")) > 0)) {
                last = o;
            }
        }
        assertNotNull("no order of " + userId, last);
        return last;
    }

    // ------------------------------------------------------------------ job 93 (+ the account poll of 92)

    /** WXPayEntryActivity started the way WeChat starts it, with a pay answer. */
    private static Activity wechatAnswers(int errCode) {
        // toBundle writes the answer's fields, errCode among them, into the extras the entry
        // activity reads.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=stand-in";
        int sdk = 0x27000D00;
        // The extras copy those a WeChat message carries: the token key, the content, the SDK
        // version, the sending package and a checksum computed over them.
        Intent intent = new Intent(app(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"));
        // setup() runs the entry activity's create, which handles the answer at once.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void wechatAnswerReachesMemberAndThePollWaitsForMembership() throws Exception {
        final WoActivity wo = mePage();
        ActivityController<MemberActivity> c = memberFromMePage(wo);
        final MemberActivity member = c.get();

        // cancelled in WeChat: the member screen offers to continue
        Activity entry = wechatAnswers(-2);
        // The entry activity finishes as soon as it has passed the answer on.
        assertTrue(entry.isFinishing());
        // The latest broadcast is the entry activity's pay answer to the member screen.
        Intent answer = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(WXPayEntryActivity.PAY_RESULT_ACTION, answer.getAction());
        // The answer keeps WeChat's code: -2 for cancelled here, 0 for paid below.
        assertEquals(-2, answer.getIntExtra("payresult", 0));
        Dialog retry = awaitDialog(null);
        assertEquals(member.getString(R.string.warning_continue_pay), text(retry, R.id.btn_ok));
        retry.dismiss();

        // paid in WeChat: the app polls the account every 3 s until the membership shows
        wechatAnswers(0);
        // Three 3 s steps are 9 s of looper time, so three polls run. The server has no membership
        // for the user yet, so none of them shows a dialog.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(null, LaunchScreen.shownDialog());
        // Only after the server records the membership can the next poll see it.
        StandInServer.grantMembership(userId(), 31);
        // awaitDialog moves the clock 100 ms per round, so the next 3 s poll comes within about 30
        // rounds.
        Dialog done = awaitDialog(null);
        // The success dialog's title is this fixed text.
        assertEquals("^_^", text(done, R.id.tv_title));
        boolean paySuc = false;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            paySuc |= MemberActivity.actionPaySuc.equals(sent.getAction());
        }
        assertTrue(paySuc);
        // the me page heard it and shows the membership
        await("the VIP header", new Callable<Boolean>() {
            public Boolean call() {
                return rowText(wo, 0, R.id.tv_vipIndicater).equals(wo.getString(R.string.wo_be_vip));
            }
        });
    }

    // ------------------------------------------------------------------ job 94

    /** Runs BaseService with the intent the app started it with. */
    private static void runService(Intent started) {
        // Only BaseService intents are run. The class check fails fast if the queue held something
        // else.
        assertNotNull(started);
        assertEquals(BaseService.class.getName(), started.getComponent().getClassName());
        // create() and then startCommand with flags 0 and start id 1 call onStartCommand directly,
        // the way the system would for that intent.
        Robolectric.buildService(BaseService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void updateIsCheckedDownloadedAndOfferedForInstall() throws Exception {
        // Version "0" with code 0 and no bytes is what the server offers when there is no newer
        // update. The finally blocks below put this back.
        StandInServer.registerUpdate("0", 0, new byte[0], "", false);
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class,
                new Intent(app(), AboutActivity.class)).setup();
        AboutActivity about = c.get();
        // manual check [4] without a newer version: "already the newest"
        row(about, 0).performClick();
        // Two service starts are queued: the automatic check from AboutActivity's setup (loadType
        // 3) and the manual one from row 0 (loadType 4). The test does not rely on their order, so
        // they are swapped when the first is the automatic one.
        Intent manual = shadowOf(app()).getNextStartedService();
        Intent auto = shadowOf(app()).getNextStartedService();
        if (manual.getIntegerArrayListExtra("loadType").contains(3)) {
            Intent t = manual;
            manual = auto;
            auto = t;
        }
        assertEquals(4, (int) manual.getIntegerArrayListExtra("loadType").get(0));
        ShadowToast.reset();
        runService(manual);
        // The answer comes from the service's worker thread, so the test waits for the toast.
        await("the no-update toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(about.getString(R.string.customtoast_already_the_newest), toastText());

        // automatic check [3] with a newer version: the dialog, then the download [5]
        byte[] apk = Files.readAllBytes(new File("app-resources.ap_").toPath());
        // A newer version, 9.9.9 with code 99999, whose download is the bytes of the build's
        // app-resources.ap_ package.
        StandInServer.registerUpdate("9.9.9", 99999, apk, "修复问题", false);
        // The finally block puts back the no-update answer so later tests, which share the server,
        // see no update.
        try {
            // The automatic check reads this flag, so it is cleared before the check runs.
            AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
            assertEquals(3, (int) auto.getIntegerArrayListExtra("loadType").get(0));
            runService(auto);
            Dialog offer = awaitDialog(null);
            // The offer's title is the new version name followed by the update hint text.
            assertEquals("9.9.9" + about.getString(R.string.warning_update_hint), text(offer, R.id.tv_title));
            offer.findViewById(R.id.btn_ok).performClick();
            // Accepting the offer starts the download service with the version to fetch.
            Intent download = shadowOf(app()).getNextStartedService();
            assertEquals("9.9.9", download.getStringExtra("updateVersion"));
            runService(download);
            // The download is saved as Scanner<version>.apk in the app folder, here
            // Scanner9.9.9.apk.
            final File saved = new File(FileUtil.getDirPath("app"), "Scanner9.9.9.apk");
            await("the install intent", new Callable<Boolean>() {
                public Boolean call() {
                    // peek leaves the intent queued, so the getNextStartedActivity after the wait
                    // still returns it.
                    Intent next = shadowOf(app()).peekNextStartedActivity();
                    return next != null && Intent.ACTION_VIEW.equals(next.getAction());
                }
            });
            Intent install = shadowOf(app()).getNextStartedActivity();
            // The install intent uses the package-archive MIME type and a content URI from the
            // app's FileProvider authority, not a file path.
            assertEquals("application/vnd.android.package-archive", install.getType());
            Uri uri = install.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.obvetro.scanner.fileProvider", uri.getAuthority());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The download notification uses id 0x10000, the same id the refused case reads. Its
            // text asks the user to tap, and its contentIntent is set.
            Notification n = shadowOf(nm).getNotification(0x10000);
            assertEquals(app().getString(R.string.notimana_update_clickhint),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(n.contentIntent);
        } finally {
            StandInServer.registerUpdate("0", 0, new byte[0], "", false);
        }
    }

    @Test
    public void downloadedPackageOfAnotherAppIsRefused() throws Exception {
        // an APK of another package (aapt, as the build makes the app's own resource package)
        File dir = Files.createTempDirectory("other-apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.other\"><application/></manifest>").getBytes("UTF-8"));
        File other = new File(dir, "other.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", other.getPath())
                .inheritIO().start();
        // A non-zero aapt exit code fails the test before anything else runs.
        assertEquals(0, aapt.waitFor());
        // The update is offered as 9.9.8 but holds the other app's package.
        StandInServer.registerUpdate("9.9.8", 99998, Files.readAllBytes(other.toPath()), "", false);
        try {
            AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                    new Intent(app(), AboutActivity.class)).setup().get();
            // The first queued service start is the automatic check from AboutActivity's setup.
            runService(shadowOf(app()).getNextStartedService());
            Dialog offer = awaitDialog(null);
            offer.findViewById(R.id.btn_ok).performClick();
            runService(shadowOf(app()).getNextStartedService());
            // Passing the offer makes the wait skip it while it is still the latest dialog, and it
            // ends only on the refusal.
            Dialog refused = awaitDialog(offer);
            // The refusal message names the package found in the download.
            assertEquals(about.getString(R.string.warning_update_kidnapped, "com.example.other"), text(refused, R.id.tv_message));
            // The refused download is not kept in the app folder.
            assertFalse(new File(FileUtil.getDirPath("app"), "Scanner9.9.8.apk").exists());
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(app().getString(R.string.notimana_update_fail),
                    shadowOf(nm).getNotification(0x10000).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // No install activity was started.
            assertEquals(null, shadowOf(app()).peekNextStartedActivity());
        } finally {
            StandInServer.registerUpdate("0", 0, new byte[0], "", false);
        }
    }

    // ------------------------------------------------------------------ jobs 95, 96

    @Test
    public void settingsStoreSwitchesPinAndThemeAndSyncOnBack() throws Exception {
        // All three start in a known state (off, off, no PIN), so each toggle below turns its
        // setting on.
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putBoolean("KEY_BOL_AUTO_SYN", false);
        prefs.putBoolean("KEY_BOL_OPEN_FOLD_FIRST", false);
        prefs.putString("KEY_STR_PWD_LOCK", "");
        WoActivity wo = mePage();
        row(wo, 4).performClick();
        SetActivity set = follow(wo, SetActivity.class).get();
        // Without a login the list has 5 rows. The log-mail test sees 6 after logging in.
        assertEquals(5, ((RecyclerView) set.findViewById(R.id.rcv)).getAdapter().getItemCount());

        row(set, 0).findViewById(R.id.customToggleButton).performClick();
        row(set, 1).findViewById(R.id.customToggleButton).performClick();
        assertTrue(prefs.getBoolean("KEY_BOL_AUTO_SYN"));
        assertTrue(prefs.getBoolean("KEY_BOL_OPEN_FOLD_FIRST"));

        // the PIN: type 1 (enter), which starts type 2 (confirm); back on Set the switch is on
        row(set, 2).findViewById(R.id.customToggleButton).performClick();
        // With no PIN saved, the PIN switch starts PSWActivity type 1 for a result.
        Intent type1 = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(1, type1.getIntExtra("EXTRA_INT_TYPE", -1));
        Activity enter = Robolectric.buildActivity(PSWActivity.class, type1).setup().get();
        ((EditTextPWD) enter.findViewById(R.id.etPWD)).setText("2580");
        // Typing four digits into type 1 starts type 2 for a result.
        Intent type2 = shadowOf(enter).getNextStartedActivityForResult().intent;
        assertEquals(2, type2.getIntExtra("EXTRA_INT_TYPE", -1));
        Activity confirm = Robolectric.buildActivity(PSWActivity.class, type2).setup().get();
        ((EditTextPWD) confirm.findViewById(R.id.etPWD)).setText("2580");
        // The PIN is saved once the second entry matches the first.
        assertEquals("2580", prefs.getString("KEY_STR_PWD_LOCK"));
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Hands the OK result back to SetActivity with the type 1 intent it started, so its switch
        // shows the PIN as set.
        shadowOf(set).receiveResult(type1, Activity.RESULT_OK, null);
        // with a PIN set the same switch opens type 3 (clear)
        row(set, 2).findViewById(R.id.customToggleButton).performClick();
        // With a PIN saved, the same switch starts type 3 instead.
        Intent type3 = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(3, type3.getIntExtra("EXTRA_INT_TYPE", -1));
        Activity clear = Robolectric.buildActivity(PSWActivity.class, type3).setup().get();
        ((EditTextPWD) clear.findViewById(R.id.etPWD)).setText("2580");
        // Entering the saved PIN in type 3 clears it to an empty string.
        assertEquals("", prefs.getString("KEY_STR_PWD_LOCK"));

        // theme colour
        row(set, 3).performClick();
        // The colour picker dialog opens at once, with no network wait.
        Dialog colours = LaunchScreen.shownDialog();
        RecyclerView swatches = colours.findViewById(R.id.rcv);
        idle();
        // Swatch position 2 is saved as theme colour index 2.
        swatches.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, prefs.getInt("KEY_INT_THEME_COLOR_INDEX"));
        Intent skin = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        // Picking a colour sends ACTION_SKIN_CHANGE, and it is the latest broadcast.
        assertEquals("ACTION_SKIN_CHANGE", skin.getAction());
        // Broadcast delivery runs on the main looper, so this idle lets WoActivity's receiver
        // repaint its background.
        idle();
        // the me page behind heard it
        assertEquals(ThemeColors.getThemeColor(),
                ((android.graphics.drawable.ColorDrawable) wo.findViewById(R.id.ll_parent).getBackground()).getColor());
        colours.dismiss();

        row(set, 4).performClick();
        // The last settings row opens AboutActivity.
        assertEquals(AboutActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        // back: auto-sync went off -> on, so HandleService syncs (1) and purges (4)
        while (shadowOf(app()).getNextStartedService() != null) {
            // services the home screen started
        }
        // Everything queued so far has been drained above, so only service starts made by going
        // back are left.
        set.onBackPressed();
        Intent s1 = shadowOf(app()).getNextStartedService();
        // Any other service starts are skipped until the first HandleService intent, which must be
        // type 1.
        while (s1 != null && !HandleService.class.getName().equals(s1.getComponent().getClassName())) {
            s1 = shadowOf(app()).getNextStartedService();
        }
        // The second HandleService start must come right after the first and be type 4.
        Intent s2 = shadowOf(app()).getNextStartedService();
        assertEquals(1, s1.getIntExtra("type", 0));
        assertEquals(HandleService.class.getName(), s2.getComponent().getClassName());
        assertEquals(4, s2.getIntExtra("type", 0));
    }

    // ------------------------------------------------------------------ job 97

    @Test
    public void aboutShowsVersionAgreementsAndContactChannels() throws Exception {
        WoActivity wo = mePage();
        row(wo, 4).performClick();
        SetActivity set = follow(wo, SetActivity.class).get();
        row(set, 4).performClick();
        AboutActivity about = follow(set, AboutActivity.class).get();
        // The title joins the app name and AppUtils.getVersionName() with ": ".
        assertEquals(about.getString(R.string.app_name) + ": " + AppUtils.getVersionName(),
                ((TextView) about.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals(4, ((RecyclerView) about.findViewById(R.id.rcv)).getAdapter().getItemCount());
        row(about, 1).performClick();
        // The two agreement rows open AgreementActivity types 0 and 1.
        assertEquals(0, shadowOf(about).getNextStartedActivity().getIntExtra("type", -1));
        row(about, 2).performClick();
        assertEquals(1, shadowOf(about).getNextStartedActivity().getIntExtra("type", -1));

        // contact us: the chooser lists the channels of ADR_USER_SERVICE_QQ
        row(about, 3).performClick();
        Dialog chooser = LaunchScreen.shownDialog();
        ListView menu = chooser.findViewById(R.id.lv_menu);
        // ADR_USER_SERVICE_QQ gives four contact channels in the chooser.
        assertEquals(4, menu.getAdapter().getCount());
        // Position and id 0 is the QQ entry. No QQ app is installed, so the number is put on the
        // clipboard.
        menu.performItemClick(null, 0, 0);      // QQ: not installed; the number is copied
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800012345", clip.getPrimaryClip().getItemAt(0).getText().toString());
        row(about, 3).performClick();
        // The chooser is opened again, because choosing an item closed the first one.
        menu = LaunchScreen.shownDialog().findViewById(R.id.lv_menu);
        menu.performItemClick(null, 2, 2);      // e-mail
        Intent mail = shadowOf(about).getNextStartedActivity();
        // The mail intent is wrapped in a system chooser, and the ACTION_SEND intent is in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@site.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject puts the user id in brackets after the feedback text.
        assertEquals("问题反馈[" + userId() + "]", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The address is also put on the clipboard.
        assertEquals("support@site.example", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ------------------------------------------------------------------ job 98

    @Test
    public void errorLogMailZipsCrashAndLogFiles() throws Exception {
        // The crash file is written before any screen opens, so it is in the crash folder when the
        // logs are zipped.
        File crash = new File(CrashHandler.getCrashDir(), "crash-test.log");
        crash.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(crash);
        out.write("java.lang.IllegalStateException: test".getBytes("UTF-8"));
        out.close();
        WoActivity wo = mePage();
        // By the last-six-digits rule, "+8613800000000" takes the code "000000", so this login
        // succeeds.
        assertTrue(login(wo, "+8613800000000", "000000").isFinishing());
        row(wo, 4).performClick();
        final SetActivity set = follow(wo, SetActivity.class).get();
        // After a login the settings list has 6 rows, and the last one, row 5, sends the error
        // logs.
        assertEquals(6, ((RecyclerView) set.findViewById(R.id.rcv)).getAdapter().getItemCount());
        row(set, 5).performClick();
        // Zipping runs off the main thread, and the chooser starts only when the zip is done.
        await("the mail chooser", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(set).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(set).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is only the user id in brackets.
        assertEquals("[" + userId() + "]", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The zip is shared through the FileProvider authority, like the update APK.
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obvetro.scanner.fileProvider", zip.getAuthority());
        File[] zips = FileUtil.getTempDir(".zip").listFiles();
        // The last file that listFiles returns in the temp zip folder is opened.
        ZipFile archive = new ZipFile(zips[zips.length - 1]);
        boolean hasCrash = false;
        for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = archive.entries(); e.hasMoreElements(); ) {
            // Entry names are matched by suffix, so any folder prefix in the zip still counts.
            hasCrash |= e.nextElement().getName().endsWith("crash-test.log");
        }
        // The archive is closed before the assertion so a failure does not leave the file open.
        archive.close();
        assertTrue(hasCrash);
    }
}
