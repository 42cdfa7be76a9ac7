/*
 * Unit tests for the client sync rules in PrideraKliens. szuro sorts paths into refused (0),
 * normal (1) and only-if-missing (2). hianyzik trusts a cache entry only while the file's size and
 * time are unchanged. letoltEgy resumes a .resz with Range, restarts on a plain 200, and deletes
 * the .resz when the hash is wrong. letoltMind stops at the first permanent error. keszMent and
 * kesz record the completed files and confirm them later.
 */
package hu.pridera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import szerver.Kiszolgalo;

/** A kliens szinkron szabalyai: szuro, cache, folytathato letoltes, kesz allapot. */
public class PrideraKliensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File web, alap, cache;
    Kiszolgalo szerver;

    @Before
    public void elo() throws Exception {
        web = tmp.newFolder("web");
        alap = tmp.newFolder("client");
        cache = new File(tmp.getRoot(), "kliens_cache.txt");
        szerver = new Kiszolgalo(web);
    }

    @After
    public void le() {
        szerver.leallit();
    }

    /** Cel a vart tartalommal; a helyi fajlt helyi tartalommal irja (null: nincs). */
    PrideraKliens.Cel cel(String ut, String tartalom, String helyi) throws Exception {
        // Fills a target from the expected content. String length equals the byte count only for
        // ASCII content. csakHaNincs is true when szuro returns 2.
        PrideraKliens.Cel c = new PrideraKliens.Cel();
        c.ut = ut;
        c.meret = tartalom.length();
        c.sha = Alap.sha(tartalom.getBytes());
        c.md5 = Alap.md5(tartalom.getBytes());
        c.url = szerver.url() + ut;
        c.csakHaNincs = PrideraKliens.szuro(ut) == 2;
        // The local copy, if any, is written directly under the client folder.
        if (helyi != null) Files.write(new File(alap, ut).toPath(), helyi.getBytes());
        return c;
    }

    @Test
    public void szuro() {
        // Refused: empty, absolute, doubled or trailing slash, dot-folders, parent paths, .exe,
        // logs, the Screenshot, mark and lib/chatConfig folders, root config.ini and Log.txt.
        for (String ut : new String[] {"", "/a", "a//b", "a/", ".git/x", "a/../b", "x.EXE", "sub/a.log",
                "Screenshot/a.png", "mark/a.cfg", "lib/chatConfig/a", "lib/mark/a", "config.ini", "Log.txt"})
            assertEquals(ut, 0, PrideraKliens.szuro(ut));
        // Any-case .cfg and .pkl files, and a root pickupfilter.dat, are fetched only when
        // missing.
        for (String ut : new String[] {"a.cfg", "sub/x.PKL", "pickupfilter.dat"})
            assertEquals(ut, 2, PrideraKliens.szuro(ut));
        // The same names inside a subfolder, and a backslash path, count as normal files.
        for (String ut : new String[] {"sub/config.ini", "sub/pickupfilter.dat", "pack\\a.eix"})
            assertEquals(ut, 1, PrideraKliens.szuro(ut));
    }

    /** A cache csak egyezo meret es ido mellett szamit; a meglevo csak-ha-nincs fajl marad. */
    @Test
    public void hianyzik() throws Exception {
        PrideraKliens.Cel a = cel("a.txt", "alfa", "alfa");
        PrideraKliens.Cel b = cel("b.cfg", "beta", "sajat beallitas");
        PrideraKliens.Cel c = cel("c.cfg", "gamma", null);
        List<PrideraKliens.Cel> celok = List.of(a, b, c);
        // a.txt matches and b.cfg is kept despite its own content, so only the missing c.cfg is
        // listed.
        assertEquals(List.of(c), PrideraKliens.hianyzik(alap, celok, cache, null));
        File f = new File(alap, "a.txt");
        long ido = f.lastModified();
        // Same size (4 bytes) and the mtime restored: the cache still vouches for the altered
        // file, so it is not listed.
        Files.write(f.toPath(), "ALFA".getBytes());
        f.setLastModified(ido);
        assertEquals(List.of(c), PrideraKliens.hianyzik(alap, celok, cache, null));
        // Moving the mtime back 5 s invalidates the cache entry, the content is rehashed, and
        // a.txt is listed after c.
        f.setLastModified(ido - 5000);
        assertEquals(List.of(c, a), PrideraKliens.hianyzik(alap, celok, cache, null));
    }

    /** .resz folytatasa Range-dzsel (206), ujrakezdes 200-ra, hibas osszegnel a resz torlese. */
    @Test
    public void letoltEgy() throws Exception {
        Files.write(new File(web, "a.txt").toPath(), "XXXXBBBB".getBytes());
        PrideraKliens.Cel a = cel("a.txt", "AAAABBBB", null);
        Files.write(new File(alap, "a.txt.resz").toPath(), "AAAA".getBytes());
        // The .resz already holds AAAA, so only the 4 remaining bytes BBBB are fetched. Together
        // they make AAAABBBB, which matches the hash.
        PrideraKliens.letoltEgy(alap, a, new AtomicLong(), 8, null, new AtomicBoolean());
        assertEquals("AAAABBBB", new String(Files.readAllBytes(new File(alap, "a.txt").toPath())));

        // Without a .resz the whole file, XXXXBBBB, is fetched. It fails the hash, so the call
        // throws and the partial file is removed.
        assertThrows(IOException.class, () -> PrideraKliens.letoltEgy(
                alap, cel("a.txt", "AAAABBBB", null), new AtomicLong(), 8, null, new AtomicBoolean()));
        assertFalse(new File(alap, "a.txt.resz").exists());

        HttpServer egesz = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server ignores Range and always answers 200 with the full body.
        egesz.createContext("/", h -> {
            h.sendResponseHeaders(200, 8);
            h.getResponseBody().write("AAAABBBB".getBytes());
            h.close();
        });
        egesz.start();
        a.url = "http://127.0.0.1:" + egesz.getAddress().getPort() + "/a.txt";
        Files.write(new File(alap, "a.txt.resz").toPath(), "ZZ".getBytes());
        // Because of the 200 answer, the ZZ in the .resz is discarded instead of being appended,
        // and the result is the 8 correct bytes.
        PrideraKliens.letoltEgy(alap, a, new AtomicLong(), 8, null, new AtomicBoolean());
        egesz.stop(0);
        assertEquals("AAAABBBB", new String(Files.readAllBytes(new File(alap, "a.txt").toPath())));
    }

    /** Az elso vegleges hiba leallitja a tobbi letoltest. */
    @Test
    public void letoltMindElsoHiba() throws Exception {
        PrideraKliens.Cel d = cel("d.txt", "delta", null);
        Files.write(new File(web, "d.txt").toPath(), "delta".getBytes());
        // a, b and c are not served and fail with 404, while d is served.
        List<PrideraKliens.Cel> kell = List.of(cel("a.txt", "a", null), cel("b.txt", "b", null), cel("c.txt", "c", null), d);
        IOException e = assertThrows(IOException.class,
                () -> PrideraKliens.letoltMind(alap, kell, cache, null, new AtomicBoolean()));
        // The thrown error is the 404, and d.txt, the only file that could have succeeded, is
        // absent afterwards.
        assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP 404"));
        assertFalse(new File(alap, "d.txt").exists());
    }

    @Test
    public void kesz() throws Exception {
        File kesz = new File(tmp.getRoot(), "kliens_kesz.txt");
        // b.cfg has no local copy, yet kesz still reports true after the record is saved.
        PrideraKliens.keszMent(kesz, List.of(cel("a.txt", "alfa", "alfa"), cel("b.cfg", "beta", null)));
        assertTrue(PrideraKliens.kesz(alap, kesz));
        // 3 bytes instead of 4 breaks the recorded size, and a deleted file fails too.
        Files.write(new File(alap, "a.txt").toPath(), "alf".getBytes());
        assertFalse(PrideraKliens.kesz(alap, kesz));
        new File(alap, "a.txt").delete();
        assertFalse(PrideraKliens.kesz(alap, kesz));
    }
}
