/*
 * Unit tests for PrideraFrissites's static rules, without starting the app. apkInfo parses apk.txt
 * and rejects bad values. szetszed and alairasJo split a descriptor and verify it against the
 * server's key. motorTxt and apkUt decide which APK entries belong to the engine. helyiVerzio and
 * motorValaszt reset or reject an update based on the APK time and on unconfirmed starts.
 * apkbolFrissit refuses an APK whose files do not match motor.txt. letolt checks a downloaded gzip
 * body against its hash and size.
 */
package hu.pridera.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import szerver.Kiszolgalo;

/** A motorfrissites szabalyai: leirok, alairas, allapot, telepites, letoltes. */
public class PrideraFrissitesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File web, gyoker;
    Kiszolgalo szerver;

    @Before
    public void alap() throws Exception {
        web = tmp.newFolder("web");
        gyoker = tmp.newFolder("frissites");
        szerver = new Kiszolgalo(web);
        // The key comes from the server so that descriptors it signs verify.
        PrideraFrissites.KULCS = szerver.kulcs();
    }

    @After
    public void le() {
        szerver.leallit();
    }

    /**
     * Uppercase hex on purpose, so the parser has to lowercase it.
     */
    static final String SHA = "AB".repeat(32);

    @Test
    public void apkInfo() throws Exception {
        // Covers a BOM, CRLF line endings and a commented-out meret=9. The real meret is 5, and
        // burok accepts any text.
        PrideraFrissites.ApkInfo a = PrideraFrissites.apkInfo(
                "\ufeffverzio=3\r\n# meret=9\r\nmeret=5\r\nsha256=" + SHA + "\r\nburok=b\r\n");
        assertEquals(3, a.verzio);
        assertEquals(5, a.meret);
        assertEquals(SHA.toLowerCase(), a.sha);
        assertEquals("b", a.burok);
        // Three rejected inputs: version 0, no meret, and a 63-character sha256.
        for (String rossz : new String[] {"verzio=0\nmeret=5\nsha256=" + SHA, "verzio=3\nsha256=" + SHA,
                "verzio=3\nmeret=5\nsha256=" + SHA.substring(1)}) {
            assertThrows(rossz, IOException.class, () -> PrideraFrissites.apkInfo(rossz));
        }
    }

    /** A CRLF-es es az LF-es leiro ugyanazt a torzset adja; a megvaltoztatott torzs nem ervenyes. */
    @Test
    public void alairas() throws Exception {
        // The BOM, CRLF endings, blank line and non-ASCII name test normalisation. szoveg fetches
        // the file over HTTP, and the signature verifies as r[1].
        Files.write(new File(web, "apk.txt").toPath(), "\ufeffverzio=2\r\n\r\nnev=Ünnep\r\n".getBytes(StandardCharsets.UTF_8));
        String[] r = PrideraFrissites.szetszed(PrideraFrissites.szoveg(szerver.url() + "apk.txt"));
        assertTrue(PrideraFrissites.alairasJo(r[0], r[1]));
        // Rebuilding the text with CRLF endings and an extra blank line before alairas must give
        // back the same body and signature pair.
        assertArrayEquals(r, PrideraFrissites.szetszed(r[0].replace("\n", "\r\n") + "\r\n\nalairas=" + r[1]));
        // Changing a single character of the body, or passing a null signature, makes the check
        // fail.
        assertFalse(PrideraFrissites.alairasJo(r[0].replace("2", "3"), r[1]));
        assertFalse(PrideraFrissites.alairasJo(r[0], null));
    }

    @Test
    public void motorTxtEsApkUt() throws Exception {
        // Lines with no | or an empty path are dropped. Hashes are lowercased, and verzio is kept
        // as an ordinary key.
        Map<String, String> m = PrideraFrissites.motorTxt(new ByteArrayInputStream(
                "verzio=2\nfajl=lib/libmain.so|ABC\nfajl=|x\nfajl=nincs\n".getBytes()));
        assertEquals(Map.of("verzio", "2", "lib/libmain.so", "abc"), m);
        assertEquals("lib/libmain.so", PrideraFrissites.apkUt("lib/arm64-v8a/libmain.so"));
        assertEquals("assets/a/b.png", PrideraFrissites.apkUt("assets/a/b.png"));
        // Another ABI's library, motor.txt itself, a folder entry, a parent-directory path and
        // META-INF are all outside the engine.
        for (String nem : new String[] {"lib/x86/libmain.so", "assets/motor.txt", "assets/a/", "assets/../x", "META-INF/A.SF"}) {
            assertNull(nem, PrideraFrissites.apkUt(nem));
        }
    }

    /** Aktiv v2 frissites hash.txt-vel, apkIdo 5. */
    void v2() throws IOException {
        // Builds an active v2 with an APK time of 5.
        new File(gyoker, "v2").mkdirs();
        new File(gyoker, "v2/hash.txt").createNewFile();
        PrideraFrissites.Allapot a = new PrideraFrissites.Allapot();
        a.aktiv = 2;
        a.apkIdo = 5;
        a.ment(gyoker);
    }

    @Test
    public void rendbeTeszUjApknal() throws IOException {
        v2();
        // With the same APK time (5), the active version 2 is returned. With a new time (6), the
        // APK's own version 1 is returned, the state is cleared and v2 is deleted.
        assertEquals(2, PrideraFrissites.helyiVerzio(gyoker, 1, 5));
        assertEquals(1, PrideraFrissites.helyiVerzio(gyoker, 1, 6));
        assertEquals(0, PrideraFrissites.Allapot.betolt(gyoker).aktiv);
        assertFalse(new File(gyoker, "v2").exists());
    }

    /** Harmadik indulas motorRendben nelkul: rossz lesz, az APK motorja indul. */
    @Test
    public void motorValasztCiklusvedelem() throws IOException {
        v2();
        File v2 = new File(gyoker, "v2");
        // Calls, in order: v2, then motorRendben resets the counter, then v2 twice more without
        // confirmation, then null. So two unconfirmed starts are tolerated and the third marks
        // version 2 bad.
        assertEquals(v2, PrideraFrissites.motorValaszt(gyoker, 1, 5));
        PrideraFrissites.motorRendben(gyoker);
        assertEquals(v2, PrideraFrissites.motorValaszt(gyoker, 1, 5));
        assertEquals(v2, PrideraFrissites.motorValaszt(gyoker, 1, 5));
        assertNull(PrideraFrissites.motorValaszt(gyoker, 1, 5));
        assertEquals(2, PrideraFrissites.rosszVerzio(gyoker));
        assertFalse(v2.exists());
        // Once v2 is marked bad and deleted, the local version falls back to the APK's 1.
        assertEquals(1, PrideraFrissites.helyiVerzio(gyoker, 1, 5));
    }

    /** Egy nem listazott vagy hibas hash-u fajl: nincs vN, semmi nem lesz aktiv. */
    @Test
    public void apkbolFrissitElutasit() throws Exception {
        String jo = "fajl=assets/a.txt|" + Alap.sha("a".getBytes()) + "\n";
        // The first APK carries assets/b.txt, which motor.txt does not list. The second has an
        // a.txt whose content does not match its hash.
        String[][] apkok = {
            {"assets/motor.txt", "verzio=2\n" + jo, "assets/a.txt", "a", "assets/b.txt", "b"},
            {"assets/motor.txt", "verzio=2\n" + jo, "assets/a.txt", "x"}};
        for (String[] tartalom : apkok) {
            File apk = tmp.newFile();
            Files.write(apk.toPath(), Alap.zip(tartalom));
            // Both are rejected with an IOException that leaves no active version and no v2
            // folder.
            assertThrows(IOException.class, () -> PrideraFrissites.apkbolFrissit(apk, gyoker, Map.of(), 7));
            assertEquals(0, PrideraFrissites.Allapot.betolt(gyoker).aktiv);
            assertFalse(new File(gyoker, "v2").exists());
        }
    }

    @Test
    public void letolt() throws Exception {
        byte[] adat = "tartalom".getBytes();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(adat);
        }
        Files.write(new File(web, "a.gz").toPath(), gz.toByteArray());
        File cel = tmp.newFile();
        long[] kesz = new long[1];
        // The served file is gzip, yet the target receives the plain 8 bytes. The expected hash is
        // given in uppercase and still matches.
        PrideraFrissites.letolt(szerver.url() + "a.gz", cel, Alap.sha(adat).toUpperCase(), 8, kesz, 0, null);
        assertArrayEquals(adat, Files.readAllBytes(cel.toPath()));
        // The failing cases are a wrong hash, a size of 7 instead of 8, and a missing file (404).
        assertThrows(IOException.class, () ->
                PrideraFrissites.letolt(szerver.url() + "a.gz", cel, Alap.sha("mas".getBytes()), 0, kesz, 0, null));
        assertThrows(IOException.class, () ->
                PrideraFrissites.letolt(szerver.url() + "a.gz", cel, Alap.sha(adat), 7, kesz, 0, null));
        assertThrows(IOException.class, () ->
                PrideraFrissites.letolt(szerver.url() + "nincs", cel, Alap.sha(adat), 0, kesz, 0, null));
        // The failed attempts leave the previously written target untouched and leave no .resz
        // file behind.
        assertArrayEquals(adat, Files.readAllBytes(cel.toPath()));
        assertFalse(new File(cel.getPath() + ".resz").exists());
    }
}
