/*
 * Tests the game-file sync as driven by the launcher against the local server. A signed list is
 * downloaded into files/client, filtered paths are left out, the done record is written, and the
 * game starts. A list with a bad signature and a missing list each stop at a retry question. Retry
 * starts the game once a valid done record exists. Too little space and a large download on mobile
 * data each raise their own question.
 */
package hu.pridera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A jatekfajlok szinkronja a launcheren at, a szerver-helyettesito ellen. */
public class KliensTest extends Alap {

    @Test
    public void szinkron() throws Exception {
        // x/hiba.log and config.ini are filtered out (szuro returns 0 for such paths), so they
        // must not appear locally. "b c.txt" checks a path that contains a space.
        fajl("kliens.txt", "verzio=3\n" + fajl("pack/a.txt", "alfa") + fajl("b c.txt", "beta")
                + fajl("x/hiba.log", "naplo") + fajl("config.ini", "ini"));
        PrideraLauncher l = indit();
        Intent jatek = fut(l);
        assertEquals(PrideraActivity.class.getName(), jatek.getComponent().getClassName());
        File db = new File(l.getFilesDir(), "client");
        assertEquals("alfa", new String(Files.readAllBytes(new File(db, "pack/a.txt").toPath())));
        assertEquals("beta", new String(Files.readAllBytes(new File(db, "b c.txt").toPath())));
        assertFalse(new File(db, "x/hiba.log").exists());
        assertFalse(new File(db, "config.ini").exists());
        // kesz confirms the files on disk against kliens_kesz.txt, and the lib/chatConfig folder
        // is created even though the list does not include it.
        assertTrue(PrideraKliens.kesz(db, new File(l.getFilesDir(), "kliens_kesz.txt")));
        assertTrue(new File(db, "lib/chatConfig").isDirectory());
        // A VPS sima HTTP-n szolgal: targetSdk 34-en ehhez kell a manifest engedelye.
        assertTrue((l.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
    }

    @Test
    public void hamisLista() throws Exception {
        // A bad alairas stops the sync before any file is written and shows a dialog whose
        // positive button reads Újra.
        fajl("kliens.txt", "verzio=3\n" + fajl("a.txt", "alfa") + "alairas=MEUCIQ==\n");
        PrideraLauncher l = indit();
        assertNull(fut(l));
        assertFalse(new File(l.getFilesDir(), "client/a.txt").exists());
        assertEquals("Újra", ablak().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    /** Lista nelkul (offline) ervenyes kesz allapottal indul a jatek, anelkul kerdes jon. */
    @Test
    public void listaNelkul() throws Exception {
        PrideraLauncher l = indit();
        assertNull(fut(l));
        File db = new File(l.getFilesDir(), "client");
        db.mkdirs();
        Files.write(new File(db, "a.txt").toPath(), "alfa".getBytes());
        // Each done-record line is the path, a tab and the size; 4 matches the 4 bytes of alfa.
        Files.write(new File(l.getFilesDir(), "kliens_kesz.txt").toPath(), "a.txt\t4\n".getBytes());
        // Pressing Újra with no list available falls back to the valid done record and starts the
        // game.
        gomb(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PrideraActivity.class.getName(), fut(l).getComponent().getClassName());
    }

    /** Kevés a hely, majd (Újra) mobilneten 50 MB felett: rakerdez. */
    @Test
    public void kerdesek() throws Exception {
        // 1<<50 bytes cannot fit, so the space question comes first. 60<<20 is 60 MiB, which is
        // above the 50 MB limit named in the comment, so the retry leads to the mobile-data
        // question.
        fajl("kliens.txt", "verzio=1\nfajl=nagy.bin|00|00|" + (1L << 50));
        PrideraLauncher l = indit();
        assertNull(fut(l));
        assertEquals("Kevés a hely", cim());
        fajl("kliens.txt", "verzio=1\nfajl=nagy.bin|00|00|" + (60L << 20));
        gomb(AlertDialog.BUTTON_POSITIVE);
        assertNull(fut(l));
        assertEquals("Mobilnet", cim());
    }
}
