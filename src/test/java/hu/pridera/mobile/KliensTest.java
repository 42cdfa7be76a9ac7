package hu.pridera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A jatekfajlok szinkronja a launcheren at, a szerver-helyettesito ellen. */
public class KliensTest extends Alap {

    @Test
    public void szinkron() throws Exception {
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
        assertTrue(PrideraKliens.kesz(db, new File(l.getFilesDir(), "kliens_kesz.txt")));
        assertTrue(new File(db, "lib/chatConfig").isDirectory());
    }

    @Test
    public void hamisLista() throws Exception {
        fajl("kliens.txt", "verzio=3\n" + fajl("a.txt", "alfa") + "alairas=MEUCIQ==\n");
        PrideraLauncher l = indit();
        assertNull(fut(l));
        assertFalse(new File(l.getFilesDir(), "client/a.txt").exists());
        assertEquals("Újra", ablak().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }
}
