/*
 * Robolectric tests of the recommendation library, run against a local HTTP server that answers
 * from the served map. Each test stores recommend info in RecommendConfig, or points the online
 * config at the server, then starts the banner activity or inflates the view. It then moves work
 * forward in a fixed order: drainAsyncTasks lets background picture loads finish and deliver, and
 * idle advances the main looper clock so the banner's five-second timer fires. Download tests take
 * the service intent that DownloadManager started, run DownloadService from it, and check the
 * files, notifications and install intent it leaves. setUp rebuilds singletons and the server for
 * every test, and tearDown clears the config property and stops the server.
 */
package com.fenrozo.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.fenrozo.recommend.config.RecommendConfig;
import com.fenrozo.recommend.config.RecommendConfigManager;
import com.fenrozo.recommend.download.DownloadManager;
import com.fenrozo.recommend.download.DownloadService;
import com.fenrozo.recommend.onlinedata.RecommendItem;
import com.fenrozo.recommend.onlinedata.UmDataLoadManager;
import com.fenrozo.recommend.onlinedata.UmDataParser;
import com.fenrozo.recommend.util.ImageManager;
import com.fenrozo.recommend.view.RecommendView;
import com.garreza.face.lpro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {
    /**
     * Name of the system property that two tests set to the server's /config URL so that the
     * online-data load fetches from here; tearDown clears it so it cannot leak into later tests.
     */
    private static final String CONFIG_URL = "umeng.online.config.url";

    /**
     * Body served for each request path. The server thread reads it while the test thread fills,
     * removes or clears entries, hence the concurrent map; a path with no entry is answered 404.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private Application app;
    private RecommendConfig config;

    @Before
    public void setUp() throws Exception {
        // The library's singletons outlive a Robolectric test; each test starts from new ones.
        for (Class<?> type : new Class<?>[] {DownloadManager.class, RecommendConfig.class, ImageManager.class}) {
            // Every declared field typed as the class itself is set to null, so the next
            // getInstance call builds a new instance bound to this test's application.
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Port 0 lets the system pick a free port and url() reads it back, so no port is
        // hard-coded; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path keys the map, so links with a query such as ?from=banner or ?id=7
            // still find their body. A missing body gets length -1, meaning no body at all; length
            // 0 selects chunked encoding; otherwise the exact length is sent.
            byte[] body = served.get(path);
            // Under /chunked/ the answer has no Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : path.startsWith("/chunked/") ? 0 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the response, which for a chunked answer also writes its closing chunk.
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Taken after the reset, so this is a new config instance for this test's application.
        config = RecommendConfig.getInstance(app);
    }

    @After
    public void tearDown() {
        System.clearProperty(CONFIG_URL);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An 8x4 PNG filled with one colour; shownColor reads pixel (0,0), so the colour tells which
     * item the banner is showing.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A recommend array whose items "name" have their picture at /name.png and APK at /name.apk. */
    private String items(String... names) throws Exception {
        JSONArray array = new JSONArray();
        for (String name : names) {
            // Each item's picture and APK links point at this server, so what is put into served
            // decides which downloads succeed and which get a 404.
            array.put(new JSONObject().put("appName", name).put("appPackageName", "com.example." + name)
                    .put("appDetail", name).put("appCommendImageUrl", url("/" + name + ".png"))
                    .put("appDownloadUrl", url("/" + name + ".apk")));
        }
        // Items keep the order of the names given, and the banner tests depend on that order to
        // predict which colour appears next.
        return array.toString();
    }

    private void serveRedAndBlue() {
        served.put("/red.png", png(Color.RED));
        served.put("/blue.png", png(Color.BLUE));
    }

    /**
     * Advances the main looper's fake clock by millis and runs every task that falls due, so
     * five-second banner timers fire without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls in real time for up to 10 s, sleeping 20 ms between checks. Each round idles the
        // main looper, so results that background threads post to it get delivered; past the
        // deadline the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the AsyncTasks queued so far, then delivers their results on the main thread. */
    private static void drainAsyncTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after
        // every AsyncTask queued before it has finished its background work; the idle that follows
        // then runs their onPostExecute.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecommendView startBanner() {
        // setup() takes the activity through create, start and resume, so the banner is attached
        // to a window when it is returned.
        return Robolectric.buildActivity(RecommenBannerActivity.class).setup().get().findViewById(R.id.adview);
    }

    private static int shownColor(RecommendView view) {
        // The picture is child 0; this cast expects the drawable to be a BitmapDrawable, so call
        // it only once a picture has been shown.
        ImageView picture = (ImageView) view.getChildAt(0);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private Notification notification(String link) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the link's hashCode as their id, matching what the
        // download tests expect for each link.
        return shadowOf(manager).getNotification(link.hashCode());
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the DownloadService from the intent that DownloadManager sent, until its queue is empty. */
    private void runDownloadService() throws InterruptedException {
        // Robolectric records started services instead of running them, so the test checks that
        // the next recorded start is for DownloadService and builds the service from that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; the await below
        // waits in real time, because the downloads run off the main thread.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        await(() -> !DownloadManager.getInstance(app).isDownloading());
    }

    @Test
    public void bannerDownloadsPicturesAndRotatesThemEveryFiveSeconds() throws Exception {
        // Only red.png and blue.png are served; the APK links are never fetched in this test.
        serveRedAndBlue();
        config.setIsShouldRecommend(true);
        config.setRecommendInfo(items("red", "blue"));

        RecommendView banner = startBanner();
        drainAsyncTasks();
        ImageView picture = (ImageView) banner.getChildAt(0);
        // With the pictures loaded but no timer tick yet, nothing is shown and the picture cannot
        // be tapped.
        assertNull(picture.getDrawable());
        assertFalse(picture.isClickable());

        // The first tick after 5 s shows blue, the second item, and the next shows red, so the
        // expected colours alternate blue, red, blue.
        idle(5000);
        assertEquals(Color.BLUE, shownColor(banner));
        android.view.animation.Animation animation = shadowOf(picture).getAnimations().get(0);
        // Each change of picture plays one animation, of one of these three kinds.
        assertTrue(animation instanceof AlphaAnimation || animation instanceof TranslateAnimation
                || animation instanceof ScaleAnimation);
        assertTrue(picture.isClickable());
        idle(5000);
        assertEquals(Color.RED, shownColor(banner));

        // Taken off the window it stops, and put back it goes on.
        android.view.ViewGroup parent = (android.view.ViewGroup) banner.getParent();
        // Detached from the window, a further 5 s leave red on screen; once added back, the next 5
        // s bring blue.
        parent.removeView(banner);
        idle(5000);
        assertEquals(Color.RED, shownColor(banner));
        parent.addView(banner);
        idle(5000);
        assertEquals(Color.BLUE, shownColor(banner));
    }

    @Test
    public void onlineDataIsKeptThenStoredAndCachedThenShown() throws Exception {
        serveRedAndBlue();
        String info = items("red", "blue");
        // The config body maps UM_KEY to the items string; the test later expects exactly this
        // string as the stored recommend info.
        served.put("/config", new JSONObject().put(UmDataLoadManager.UM_KEY, info).toString().getBytes("UTF-8"));
        System.setProperty(CONFIG_URL, url("/config"));

        startBanner();
        // On the first start the fetched value is not yet available, so the toggle stays off and
        // the info stays at its default.
        assertFalse(config.isShouldRecommend());
        assertEquals(RecommendConfig.VALUES_DEFAULT_RECOMMEND_INFO, config.getRecomendInfo());
        // Waits until the online-config agent holds a non-empty value for UM_KEY, which is when
        // the next start can use it.
        await(() -> !com.mobclick.android.MobclickAgent.getConfigParams(app, UmDataLoadManager.UM_KEY).isEmpty());

        RecommendView second = startBanner();
        // The second start takes the kept value: the toggle is on and the info matches what was
        // served.
        assertTrue(config.isShouldRecommend());
        assertEquals(info, config.getRecomendInfo());
        drainAsyncTasks();
        // The pictures are downloaded into the cache during this start, but the test expects this
        // view to stay empty.
        assertEquals(0, second.getChildCount());
        // Cached pictures are named by the decimal hashCode of their URL.
        assertTrue(ImageManager.getInstance().isRecommendFileExist("" + url("/red.png").hashCode()));
        assertTrue(ImageManager.getInstance().isRecommendFileExist("" + url("/blue.png").hashCode()));

        served.clear(); // the third start shows the cached pictures
        RecommendView third = startBanner();
        drainAsyncTasks();
        idle(5000);
        // With the server emptied, blue can only come from the cache written during the second
        // start.
        assertEquals(Color.BLUE, shownColor(third));
    }

    @Test
    public void tapOnShownPictureDownloadsAndInstallsItsApk() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 24; // Android 7 refuses world-readable files
        serveRedAndBlue();
        byte[] apk = new byte[250 * 1024];
        // A fixed seed gives the same 250 KiB every run, which the test compares byte for byte
        // with the downloaded file.
        new java.util.Random(1).nextBytes(apk);
        served.put("/blue.apk", apk);
        config.setIsShouldRecommend(true);
        config.setRecommendInfo(items("red", "blue"));
        RecommendView banner = startBanner();
        drainAsyncTasks();
        idle(5000);

        // Blue is on screen after the first tick, so the tap queues blue.apk and starts the
        // download service.
        banner.getChildAt(0).performClick();
        runDownloadService();

        // The file takes its name from the last segment of the link and is written into the app's
        // files directory.
        File file = new File(app.getFilesDir(), "blue.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent views the file through a file URI with the APK MIME type.
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("Download success", text(notification(url("/blue.apk"))));
    }

    @Test
    public void downloadNamesFilesFromLinksAndDropsFailedOnes() throws Exception {
        served.put("/dl/app.apk", new byte[] {1, 2, 3});
        served.put("/get", new byte[] {4, 5});
        served.put("/chunked/other.apk", new byte[] {6});
        DownloadManager manager = DownloadManager.getInstance(app);
        // Expected names: a query is dropped, so this saves as app.apk; /get?id=7 has no .apk
        // segment and is saved under a name made only of digits; the chunked link still downloads
        // with no Content-Length; missing.apk gets a 404.
        manager.appendDownloadLink(url("/dl/app.apk?from=banner"), false);
        manager.appendDownloadLink(url("/chunked/other.apk"), false);
        manager.appendDownloadLink(url("/get?id=7"), false);
        manager.appendDownloadLink(url("/dl/missing.apk"), false);
        manager.startDownloadService();
        runDownloadService();

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "app.apk").toPath()));
        // Only one file in the directory has a name made only of digits, the one saved for
        // /get?id=7.
        String[] timestamped = app.getFilesDir().list((dir, name) -> name.matches("\\d+"));
        assertEquals(1, timestamped.length);
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(app.getFilesDir(), timestamped[0]).toPath()));
        assertArrayEquals(new byte[] {6}, Files.readAllBytes(new File(app.getFilesDir(), "other.apk").toPath()));
        assertEquals("Download success", text(notification(url("/chunked/other.apk"))));
        assertEquals("Download fail", text(notification(url("/dl/missing.apk"))));
        // A failed download gets a failure notification and leaves no file behind.
        assertFalse(new File(app.getFilesDir(), "missing.apk").exists());
        // None of these downloads starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void imageCacheSavesDownloadsAndDeletesFilesThatDoNotDecode() throws Exception {
        served.put("/pic.png", png(Color.GREEN));
        ImageManager images = ImageManager.getInstance();
        String name = "" + url("/pic.png").hashCode();
        // saveBitmap receives the name with a leading dot, while the lookups below take it without
        // the dot; the test expects both to reach the same cached file.
        assertTrue(images.saveBitmap(url("/pic.png"), "." + name));
        assertEquals(Color.GREEN, images.getRecommendCacheBitmap(name).getPixel(0, 0));
        assertTrue(images.isRecommendFileExist(name));

        // A 404 makes saveBitmap return false and leaves no file.
        assertFalse(images.saveBitmap(url("/gone.png"), ".gone"));
        assertFalse(images.isRecommendFileExist("gone"));
        try (FileOutputStream out = new FileOutputStream(images.getRecommendItemPicFile("broken"))) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        // Bytes that do not decode make getRecommendCacheBitmap return null and delete the file,
        // as the next assert checks.
        assertNull(images.getRecommendCacheBitmap("broken"));
        assertFalse(images.isRecommendFileExist("broken"));
    }

    @Test
    public void parserAcceptsOnlyNonEmptyArraysAndStopsAtABadElement() throws Exception {
        // Blank text, a JSON object and an empty array are all rejected; text that is not JSON
        // parses to an empty list rather than throwing.
        assertFalse(UmDataParser.isUmStringLegal("   "));
        assertFalse(UmDataParser.isUmStringLegal("{\"a\":1}"));
        assertFalse(UmDataParser.isUmStringLegal("[]"));
        assertTrue(UmDataParser.isUmStringLegal(items("red")));
        assertTrue(UmDataParser.parserUmString("not json").isEmpty());

        JSONArray array = new JSONArray(items("a", "b", "c", "d"));
        // Removing the third item's download link makes parsing stop there: a and b are kept and d
        // is dropped, so the result has 2 items.
        array.getJSONObject(2).remove("appDownloadUrl");
        List<RecommendItem> parsed = UmDataParser.parserUmString(array.toString());
        assertEquals(2, parsed.size());
        assertEquals("b", parsed.get(1).getAppName());
        assertEquals(url("/b.png"), parsed.get(1).getAppRecommendImageUrl());
        assertEquals(url("/b.apk"), parsed.get(1).getAppDownloadUrl());
        // Replacing the second element with a plain string stops parsing after a, so the result
        // has 1 item.
        array.put(1, "text");
        assertEquals(1, UmDataParser.parserUmString(array.toString()).size());
    }

    @Test
    public void recommendShowsOnlyWithNetworkToggleAndStoredInfo() throws Exception {
        config.setIsShouldRecommend(true);
        // Turning the toggle on is not enough while the info is still the default; stored items
        // are needed as well.
        assertFalse(RecommendConfigManager.isShouldShowRecommend(app)); // default info
        config.setRecommendInfo(items("red"));
        assertTrue(RecommendConfigManager.isShouldShowRecommend(app));
        config.setIsShouldRecommend(false);
        assertFalse(RecommendConfigManager.isShouldShowRecommend(app));

        config.setIsShouldRecommend(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // The arguments are detailed state, network type, subtype 0, available true and state
            // DISCONNECTED; with both mobile and Wi-Fi down the banner must not show.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(RecommendConfigManager.isShouldShowRecommend(app));
    }

    @Test
    public void illegalOnlineDataTurnsRecommendOffAndResetsInfo() throws Exception {
        served.put("/config", "{\"recommendInfo\":\"[]\"}".getBytes("UTF-8"));
        System.setProperty(CONFIG_URL, url("/config"));
        String info = items("red", "blue");
        config.setIsShouldRecommend(true);
        config.setRecommendInfo(info);

        // The agent holds nothing fetched yet, so the first load leaves the toggle and the info as
        // they were.
        UmDataLoadManager.loadRecommendData(app); // nothing kept yet: left as it is
        assertTrue(config.isShouldRecommend());
        assertEquals(info, config.getRecomendInfo());
        await(() -> !com.mobclick.android.MobclickAgent.getConfigParams(app, UmDataLoadManager.UM_KEY).isEmpty());

        // Once the agent holds the fetched config, loading again turns the toggle off and puts the
        // default info back.
        UmDataLoadManager.loadRecommendData(app);
        assertFalse(config.isShouldRecommend());
        assertEquals(RecommendConfig.VALUES_DEFAULT_RECOMMEND_INFO, config.getRecomendInfo());
    }

    @Test
    public void bannerKeepsPeriodWithinBoundsAndNeedsTwoPictures() throws Exception {
        serveRedAndBlue();
        config.setIsShouldRecommend(true);
        config.setRecommendInfo(items("red", "blue"));
        // Inflating the layout directly gives the banner without an activity.
        RecommendView banner = (RecommendView) LayoutInflater.from(app).inflate(R.layout.ads, null);
        banner.setSwithRecommendPictTime(4);
        // Periods of 4 and 31 are both rejected, so the first tick still comes after 5 s.
        banner.setSwithRecommendPictTime(31);
        drainAsyncTasks();
        idle(5000);
        assertEquals(Color.BLUE, shownColor(banner));
        // A period of 30 changes only later ticks: the tick already scheduled 5 s ahead still
        // shows red. The next comes 30 s after that, so after 25 s more red stays, and after
        // another 6 s (31 s in all) blue shows.
        banner.setSwithRecommendPictTime(30);
        idle(5000); // scheduled before the change
        assertEquals(Color.RED, shownColor(banner));
        idle(25000);
        assertEquals(Color.RED, shownColor(banner));
        idle(6000);
        assertEquals(Color.BLUE, shownColor(banner));

        // One picture is missing, so one item is left: nothing to rotate.
        served.remove("/blue.png");
        // Blue's picture is no longer served and gone.png never was, so only red loads, and with
        // one item the banner shows nothing.
        config.setRecommendInfo(items("red", "gone"));
        RecommendView single = (RecommendView) LayoutInflater.from(app).inflate(R.layout.ads, null);
        drainAsyncTasks();
        idle(5000);
        assertEquals(0, single.getChildCount());
    }
}
