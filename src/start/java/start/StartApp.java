package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.iot.auth.Auth;
import com.yz.jdd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.MerchantServer;
import util.PrefUtil;

/**
 * The app's start command (README, "Start"); not a test, so `mvn test` leaves it out. It starts the stand-in
 * backend with an H5 module "vuepages" and a merchant's data, points pref "server_url" at it, opens the manifest's
 * launcher and goes on from screen to screen as a user does: agree to the privacy policy, allow the phone permission,
 * the welcome, log in, the main screen's tabs, then the cashier and scan-to-pay. Each screen is printed with its
 * texts and saved as target/screens/NN-Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final String ACCOUNT = "13900000001";
    private static final File SCREENS = new File("target/screens");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> shown;
    private int count;

    @Test
    public void start() throws Exception {
        MerchantServer server = new MerchantServer();
        String url = "http://127.0.0.1:" + server.start(0) + "/";
        server.startBroker(0);
        server.addH5Module("vuepages", "1.0.0", "首页");
        server.addOrder(ACCOUNT, "0", LocalDate.now().toString(), "25.00");
        server.addBacklog(ACCOUNT, "退款待审核", 1, "vuepages/index.html#/refund");
        server.addShop(ACCOUNT, "s1", "一号店");
        System.out.println("merchant backend stand-in on " + url + ", account " + ACCOUNT);
        PrefUtil.putString(app, "server_url", url);
        PrefUtil.putString(app, "device_cloud_url", url);
        SCREENS.mkdirs();
        try {
            Activity launch = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show(launch, "privacy");
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            await(() -> allowPermissions(launch) || shadowOf(app).peekNextStartedActivity() != null, 20);
            show(launch, "modules");

            Activity welcome = open(await(this::next, 20));
            show(welcome, "");
            welcome.findViewById(R.id.btn_start).performClick();

            Activity login = open(next());
            ((TextView) login.findViewById(R.id.edt_account)).setText(ACCOUNT);
            ((TextView) login.findViewById(R.id.edt_password)).setText("123456");
            show(login, "");
            login.findViewById(R.id.btn_login).performClick();

            Activity main = open(await(this::next, 10));
            String home = main.getIntent().getStringExtra("h5_web_url");
            System.out.println("   H5 home " + home.replaceAll("\\?.*", "") + (new File(home.substring(7).replaceAll("#.*", "")).exists()
                    ? " (unzipped from module vuepages)" : " (missing)"));
            int[] tabs = {R.id.tab_home, R.id.tab_order, R.id.tab_message, R.id.tab_profile};
            String[] names = {"home", "orders", "messages", "profile"};
            await(() -> main.findViewById(R.id.main_container) instanceof ViewGroup
                    && ((ViewGroup) main.findViewById(R.id.main_container)).getChildCount() == tabs.length, 10);
            for (int i = 0; i < tabs.length; i++) {
                main.findViewById(tabs[i]).performClick();
                show(main, names[i]);
            }
            Intent beat = shadowOf(app).peekNextStartedService();
            System.out.println("   heartbeat " + (beat == null ? "not started" : "started with MQTT "
                    + ((Auth) beat.getSerializableExtra("auth")).getUrl()));
            main.findViewById(R.id.tab_home).performClick();
            settle();
            main.findViewById(R.id.iv_cashier).performClick();

            Activity cashier = open(next());
            ((TextView) cashier.findViewById(R.id.cashier_amount)).setText("12.50");
            show(cashier, "");
            cashier.findViewById(R.id.cashier_collect).performClick();

            Activity scanpay = open(next());
            allowPermissions(scanpay);
            show(scanpay, "");
        } finally {
            server.stop();
        }
    }

    /** Starts the activity of the intent; the one shown before stops, or goes when it has finished. */
    private Activity open(Intent intent) throws Exception {
        if (shown != null) {
            shown = shown.get().isFinishing() ? shown.pause().stop().destroy() : shown.pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        shown = Robolectric.buildActivity(type, intent).setup();
        settle();
        return shown.get();
    }

    /** The next activity the app started, or null; permission requests are answered where they are asked. */
    private Intent next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** Answers the activity's pending permission request as a user who allows it, printing what was asked. */
    private boolean allowPermissions(Activity activity) {
        if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
            return false;
        }
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        System.out.println("   asks for " + String.join(", ", asked) + ": allowed");
        return true;
    }

    /** Prints the screen, and its showing dialog, with their texts and saves its picture. */
    private void show(Activity activity, String part) throws Exception {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        String name = String.format("%02d-%s%s", ++count, activity.getClass().getSimpleName(), part.isEmpty() ? "" : "-" + part);
        File png = new File(SCREENS, name + ".png");
        System.out.println(name + (over == null ? "" : " with " + dialog.getClass().getSimpleName()) + "  -> " + png);
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        if (over != null) {
            texts.add("[dialog]");
            texts(over, texts);
        }
        String line = String.join(" | ", texts);
        for (int i = 0; i < Math.min(line.length(), 400); i += 100) {
            System.out.println("   " + line.substring(i, Math.min(line.length(), i + 100)));
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, View.MeasureSpec.EXACTLY, 1280);
        if (over != null) {
            canvas.drawColor(0x99000000);
            draw(over, canvas, View.MeasureSpec.AT_MOST, 1280);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lays the view out at the screen's width (its whole height, or at most) and draws it centred. */
    private static void draw(View view, Canvas canvas, int mode, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate((720 - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) {
                out.add(shown.toString().trim().replaceAll("\\s+", " "));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Lets the main looper run, its clock going on, while the server answers: a second and a half. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the value is there (true or not null), for at most the seconds given. */
    private static <T> T await(Supplier<T> value, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T got = value.get();
        while ((got == null || Boolean.FALSE.equals(got)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            got = value.get();
        }
        if (got == null || Boolean.FALSE.equals(got)) {
            throw new AssertionError("the app did not go on within " + seconds + " s");
        }
        return got;
    }
}
