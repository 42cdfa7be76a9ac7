/*
 * Tests how the launcher handles a Pridera.apk published next to apk.txt. With the same signer and
 * burok 1, the APK's engine files are unpacked into v2 and made active, and the game then loads
 * the engine from there. A foreign signer is rejected with a message, and a non-newer APK is
 * marked as skipped. A bad signature, a bad version or a skipped hash leads straight to the game.
 * With burok 2, the launcher asks for a full install, sends the user to the settings for
 * permission, and hands the APK to PackageInstaller. The install-status receiver is also tested
 * with no launcher present.
 */
package hu.pridera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Frissites-ellenorzes, motorfrissites APK-bol es az APK telepitese. */
public class FrissitesTest extends Alap {

    /**
     * Builds a PackageInfo carrying a single signature made from the given hex string. It serves
     * both as the installed package's signer and as the downloaded archive's signer.
     */
    static PackageInfo alairt(String alairo) {
        PackageInfo p = new PackageInfo();
        p.packageName = "hu.pridera.mobile";
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[] {new Signature(alairo)});
        return p;
    }

    /** Pridera.apk es az apk.txt a szerverre; a letoltott APK alairoja alairo, a telepitette 0a0b. */
    String kozzetesz(String motorTxt, String burok, String alairo) throws Exception {
        // Reads the built native library from target/native, so the build must produce it first.
        // Decoding it as ISO-8859-1 keeps every byte intact for zip().
        String so = new String(Files.readAllBytes(Paths.get("target/native/libmain.so")),
                StandardCharsets.ISO_8859_1);
        // motor.txt lists the .so and adat.txt with their sha256 values. The arm64-v8a library
        // maps to lib/libmain.so. The empty META-INF manifest is an entry that apkUt rejects, so
        // it stays outside the engine files.
        byte[] apk = zip("assets/motor.txt", motorTxt + "\nfajl=lib/libmain.so|"
                        + sha(so.getBytes(StandardCharsets.ISO_8859_1)) + "\nfajl=assets/adat.txt|" + sha("adat".getBytes()),
                "lib/arm64-v8a/libmain.so", so, "assets/adat.txt", "adat", "META-INF/MANIFEST.MF", "");
        Files.write(new File(web, "Pridera.apk").toPath(), apk);
        // The declared size and sha256 are taken from the exact APK bytes. burok 1 gives the
        // in-place engine update, while 2 leads to the full-install questions.
        fajl("apk.txt", "verzio=2\nnev=2.0\nburok=" + burok + "\nmeret=" + apk.length + "\nsha256=" + sha(apk));
        // A valid one-file client list, so the sync step can finish and the game can start.
        fajl("kliens.txt", "verzio=1\n" + fajl("a.txt", "alfa"));
        // The installed app is signed by 0a0b. The archive downloaded to the cache as
        // pridera-uj.apk reports the given signer, so passing 0a0b makes the signers match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                alairt("0a0b").signingInfo;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getCacheDir(), "pridera-uj.apk").getPath(), alairt(alairo));
        return sha(apk);
    }

    @Test
    public void motorFrissites() throws Exception {
        kozzetesz("verzio=2\nburok=1", "1", "0a0b");
        Intent jatek = fut(indit());
        // The update counts as active only after v2 holds hash.txt and the saved state's aktiv is
        // 2.
        assertEquals(2, PrideraFrissites.Allapot.betolt(gyoker).aktiv);
        assertTrue(new File(gyoker, "v2/hash.txt").isFile());
        // Starting the game with the launcher's own intent must load the library from v2, not from
        // the APK.
        Robolectric.buildActivity(PrideraActivity.class, jatek).create();
        assertTrue(naplo("motor betoltve: " + new File(gyoker, "v2/lib/libmain.so")));
    }

    @Test
    public void idegenKulcs() throws Exception {
        // A different signer means no activity starts, a failure message is shown, and no version
        // folder is created.
        kozzetesz("verzio=2\nburok=1", "1", "0c0d");
        assertNull(fut(indit()));
        assertTrue(shadowOf(ablak()).getMessage().toString().startsWith("A frissítés nem sikerült."));
        assertFalse(new File(gyoker, "v2").exists());
    }

    /** A nem ujabb APK kihagyott lesz, es tobbe nem toltodik le. */
    @Test
    public void kihagyas() throws Exception {
        // The motor.txt version 1 is not newer, so the game still starts and the APK hash is
        // recorded as skipped. The second launch must reach the game even with the APK gone from
        // the server.
        String sha = kozzetesz("verzio=1\nburok=1", "1", "0a0b");
        assertNotNull(fut(indit()));
        assertTrue(PrideraFrissites.kihagyott(gyoker, sha));
        new File(web, "Pridera.apk").delete();
        assertNotNull(fut(indit()));
    }

    /** Hamis alairas, nem ujabb, rossznak jelolt vagy kihagyott verzio: nincs letoltes. */
    @Test
    public void nincsLetoltes() throws Exception {
        // The SHA-256 of an empty array acts as the skipped hash, and the last case serves it as
        // the APK hash.
        String sha = sha(new byte[0]);
        fajl("kliens.txt", "verzio=1\n" + fajl("a.txt", "alfa"));
        PrideraFrissites.Allapot a = allapot();
        a.rossz = 3;
        a.kihagy = sha;
        a.ment(gyoker);
        // 64 hex characters that look like a valid sha256 but differ from the skipped one.
        String masik = "\nsha256=" + "ab".repeat(32);
        // The four cases are: version 2 with a bad alairas, version 1, version 3 (already marked
        // bad), and version 4 with the skipped hash. Each must still lead to the game, and the
        // apk.txt text is used as the assertion message.
        for (String apk : new String[] {"verzio=2\nalairas=MEUCIQ==" + masik, "verzio=1" + masik,
                "verzio=3" + masik, "verzio=4\nsha256=" + sha}) {
            fajl("apk.txt", apk + "\nburok=1\nmeret=1");
            assertNotNull(apk, fut(indit()));
        }
    }

    @Test
    public void apkTelepites() throws Exception {
        // burok 2 makes the launcher ask first, and no activity starts until the user answers.
        kozzetesz("verzio=2\nburok=2", "2", "0a0b");
        PrideraLauncher l = indit();
        assertNull(fut(l));
        assertEquals("Nagyobb frissítés", cim());
        gomb(AlertDialog.BUTTON_POSITIVE);
        // The test app cannot request package installs yet, so confirming leads to a second
        // question asking for that permission.
        assertEquals("Engedély kell", cim());
        gomb(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", fut(l).getAction());
        // After the permission is allowed, pause and resume bring the launcher back so it can
        // continue with the hand-off to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        vezerlo.pause().resume();
        var(() -> naplo("APK atadva a telepitonek"));
        // A Robolectric setSessionSucceeds-e allapot nelkul kuldene: az eredmenyt a telepito
        // modjan, a munkamenet commitjaban kapott IntentSenderen kuldjuk.
        PackageInstaller ins = app.getPackageManager().getPackageInstaller();
        // Exactly one session is expected, so index 0 is that session.
        IntentSender vevo = ReflectionHelpers.getField(
                Shadow.extract(ins.openSession(ins.getAllSessions().get(0).getSessionId())), "statusReceiver");
        vevo.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        // A successful status must reach the launcher, whose content view's mSzoveg then shows the
        // text asking the user to restart.
        var(() -> "Telepítve, indítsd újra a játékot.".equals(
                ReflectionHelpers.getField(shadowOf(l).getContentView(), "mSzoveg")));
    }

    @Test
    public void vevoLauncherNelkul() {
        // Pending user action carries the confirmation intent in EXTRA_INTENT. No launcher is
        // active here, because alap clears sAktiv.
        Intent i = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("megerosites"));
        new PrideraTelepitoVevo().onReceive(app, i);
        Intent ki = shadowOf(app).getNextStartedActivity();
        assertEquals("megerosites", ki.getAction());
        // The receiver starts the intent from the application context. Android requires
        // FLAG_ACTIVITY_NEW_TASK for a start from a non-activity context.
        assertTrue((ki.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
