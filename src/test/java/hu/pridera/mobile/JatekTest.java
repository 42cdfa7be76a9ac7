/*
 * Tests how the game activity picks and loads its engine, and how the launcher hands over to it.
 * The APK's own library loads when there is no update. An active v2 loads from its folder and the
 * attempt counter resets. A broken v2 is marked bad and deleted, and the APK library loads
 * instead. When an engine is already loaded, the launcher starts the game at once, and the
 * manifest gives the game its own task. The last test checks that the notification question delays
 * the game until the user answers, and is not asked twice.
 */
package hu.pridera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Az indulas es a jatek inditasa: motorvalasztas, betoltes, visszaeses. */
public class JatekTest extends Alap {

    /** Aktiv v2 frissites, a megadott lib/libmain.so-val. */
    void v2(byte[] lib) throws Exception {
        // Writes the given bytes as v2/lib/libmain.so and creates an empty hash.txt. It saves a
        // state with aktiv 2 and the current APK time, so the state survives the APK-time check.
        File so = new File(PrideraFrissites.verzioMappa(gyoker, 2), "lib/libmain.so");
        so.getParentFile().mkdirs();
        Files.write(so.toPath(), lib);
        new File(PrideraFrissites.verzioMappa(gyoker, 2), "hash.txt").createNewFile();
        PrideraFrissites.Allapot a = allapot();
        a.aktiv = 2;
        a.ment(gyoker);
    }

    @Test
    public void apkMotor() {
        // With no saved state, no update folder is chosen, and System.loadLibrary("main") loads
        // the APK's own library.
        Robolectric.buildActivity(PrideraActivity.class).create();
        assertTrue(PrideraActivity.motorBetoltve());
        assertTrue(naplo("motor betoltve: az APK sajat"));
    }

    @Test
    public void frissitettMotor() throws Exception {
        v2(Files.readAllBytes(Paths.get("target/native/libmain.so")));
        Robolectric.buildActivity(PrideraActivity.class).create();
        assertTrue(naplo("motor betoltve: " + new File(gyoker, "v2/lib/libmain.so")));
        // motorBetolt calls motorRendben after a successful load, which brings the attempt counter
        // back to 0.
        assertEquals(0, PrideraFrissites.Allapot.betolt(gyoker).probak);
    }

    @Test
    public void rosszMotor() throws Exception {
        // Text bytes make System.load throw UnsatisfiedLinkError. motorRossz then records version
        // 2 as bad and deletes v2, and the APK library is loaded instead.
        v2("nem konyvtar".getBytes());
        Robolectric.buildActivity(PrideraActivity.class).create();
        assertTrue(naplo("motor betoltve: az APK sajat"));
        assertEquals(2, PrideraFrissites.rosszVerzio(gyoker));
        assertFalse(new File(gyoker, "v2").exists());
    }

    @Test
    public void betoltottMotor() throws Exception {
        // With the flag already set, the launcher's create goes straight to starting
        // PrideraActivity.
        PrideraActivity.sBetoltve = true;
        PrideraLauncher l = Robolectric.buildActivity(PrideraLauncher.class).create().get();
        assertEquals(PrideraActivity.class.getName(),
                shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // A launcher finishAndRemoveTask-ja a sajat taskjat zarja: a jatek kulon taskban fut.
        ActivityInfo jatek = l.getPackageManager().getActivityInfo(
                new ComponentName(l, PrideraActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, jatek.launchMode);
        assertNotEquals(l.getPackageName(), jatek.taskAffinity);
    }

    /** A splash a logoval nyilik, az ertesitesi kerdes egyszer jon, es a jatek a valaszt megvarja; a .pcstamp kihagyja a letoltest. */
    @Test
    public void ertesitesKerdes() throws Exception {
        // The permission is denied so the question is asked. The .pcstamp file makes the launcher
        // skip the download, which the log then reports.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new File(app.getFilesDir(), "client").mkdirs();
        new File(app.getFilesDir(), "client/.pcstamp").createNewFile();
        PrideraLauncher l = indit();
        assertNotNull(ReflectionHelpers.getField(shadowOf(l).getContentView(), "mLogo"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(l).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(l).getNextStartedActivity(); // a kerdes maga
        var(() -> naplo(".pcstamp"));
        // The sleep and the extra idle give any pending game start a chance to appear; the queue
        // must still be empty while the answer is outstanding.
        Thread.sleep(200);
        var(() -> true);
        assertNull(shadowOf(l).peekNextStartedActivity());
        // Request code 7301 answers the permission request; even a denial lets the game start.
        l.onRequestPermissionsResult(7301, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PrideraActivity.class.getName(), fut(l).getComponent().getClassName());
        // A second launcher must not ask again.
        assertNull(shadowOf(indit()).getLastRequestedPermission());
    }
}
