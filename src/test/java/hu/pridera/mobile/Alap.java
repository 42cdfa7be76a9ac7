/*
 * Shared Robolectric base for the launcher tests. Before each test it serves a fresh folder
 * through a Kiszolgalo server and points both base URLs and the update key at that server. It also
 * clears the static engine-loaded flag and active launcher, and grants the notification
 * permission. After each test it stops the server. The helpers start the launcher, pump the main
 * looper until a condition holds, read the app's log and the open dialog, build zip archives, and
 * write served files that yield matching kliens.txt lines.
 */
package hu.pridera.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import szerver.Kiszolgalo;

/** Kozos alap a launcher tesztjeihez: a szerver-helyettesito, a beallitasok es a fo szal. */
@RunWith(RobolectricTestRunner.class)
public abstract class Alap {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Kiszolgalo szerver;
    ActivityController<PrideraLauncher> vezerlo;
    /** A kiszolgalt mappa. */
    File web;
    final Application app = RuntimeEnvironment.getApplication();
    final File gyoker = PrideraFrissites.gyoker(app.getFilesDir());

    /**
     * Overridable source of the served folder; it is called once per test, before the server is
     * created, so an override changes what every request sees.
     */
    File web() throws Exception {
        return tmp.newFolder("web");
    }

    @Before
    public void alap() throws Exception {
        web = web();
        szerver = new Kiszolgalo(web);
        // The chained assignment gives the update check and the client sync the same server URL,
        // so one served folder answers both.
        PrideraFrissites.ALAP_URL = PrideraKliens.VPS_URL = szerver.url();
        PrideraFrissites.KULCS = szerver.kulcs();
        // Static state outlives a test in the same JVM. Without this reset,
        // PrideraActivity.onCreate would see a loaded engine from an earlier test and skip
        // motorBetolt entirely.
        PrideraActivity.sBetoltve = false;
        PrideraLauncher.sAktiv = null;
        // Granted up front so the permission question stays out of the way; a test that wants the
        // question must deny the permission itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void le() {
        szerver.leallit();
    }

    PrideraLauncher indit() {
        vezerlo = Robolectric.buildActivity(PrideraLauncher.class).setup();
        return vezerlo.get();
    }

    /** Porgeti a fo szalat, amig f igaz nem lesz (legfeljebb egy percig). */
    static void var(BooleanSupplier f) throws InterruptedException {
        // Each round first runs the pending main-thread work and then checks the condition,
        // sleeping 5 ms between rounds so background threads can progress. Past the 60000 ms
        // deadline it fails with an AssertionError.
        for (long vege = System.currentTimeMillis() + 60000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (f.getAsBoolean()) return;
            if (System.currentTimeMillis() > vege) throw new AssertionError("idotullepes");
        }
    }

    /** Irt-e az app ilyen naplosort. */
    static boolean naplo(String resz) {
        return ShadowLog.getLogsForTag(PrideraLauncher.TAG).stream().anyMatch(i -> i.msg.contains(resz));
    }

    /** A nyitott kerdes cime. */
    static String cim() {
        return String.valueOf(shadowOf(ablak()).getTitle());
    }

    /** A nyitott kerdes egyik gombja. */
    static void gomb(int melyik) {
        ablak().getButton(melyik).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A launcher kovetkezo inditott activity-je, vagy null, ha kerdes varja a valaszt. */
    static Intent fut(PrideraLauncher l) throws InterruptedException {
        // Waits until either an activity start is queued or a dialog is showing. peek leaves the
        // start in the queue; getNext then takes it, or returns null in the dialog case.
        var(() -> shadowOf(l).peekNextStartedActivity() != null || ablak() != null);
        return shadowOf(l).getNextStartedActivity();
    }

    /** A nyitott kerdes, ha van. */
    static AlertDialog ablak() {
        // A dismissed dialog counts as none, so callers see only a question that still awaits an
        // answer.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Ures allapot az app APK-idejevel (kulonben rendbeTesz torolne). */
    PrideraFrissites.Allapot allapot() throws Exception {
        PrideraFrissites.Allapot a = new PrideraFrissites.Allapot();
        a.apkIdo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        return a;
    }

    static String sha(byte[] b) throws Exception {
        return PrideraFrissites.hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static String md5(byte[] b) throws Exception {
        return PrideraFrissites.hex(MessageDigest.getInstance("MD5").digest(b));
    }

    /** Zip (APK) a megadott nev, tartalom parokbol. */
    static byte[] zip(String... nevTartalom) throws Exception {
        // Arguments are read in pairs: an even index is the entry name and the next one is its
        // content. An odd count runs past the array end.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nevTartalom.length; i += 2) {
                z.putNextEntry(new ZipEntry(nevTartalom[i]));
                // ISO-8859-1 maps each char to one byte, so binary data read as an ISO-8859-1
                // string goes back into the zip unchanged.
                z.write(nevTartalom[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return b.toByteArray();
    }

    /** Fajl a kiszolgalt mappaba; a kliens.txt sorat adja vissza. */
    String fajl(String ut, String tartalom) throws Exception {
        byte[] b = tartalom.getBytes(StandardCharsets.UTF_8);
        File f = new File(web, ut);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        // Builds the line in the form fajl=path|sha256|md5|size. For example, fajl("a.txt",
        // "alfa") writes 4 bytes and ends the line with |4.
        return "fajl=" + ut + "|" + sha(b) + "|" + md5(b) + "|" + b.length + "\n";
    }
}
