/*
 * Brings a local folder in line with a signed file list. alapLista checks the list's signature and
 * turns its lines into filtered targets. hianyzik compares those targets with the disk and returns
 * the missing or changed ones, and letoltMind downloads that result on up to SZALAK threads. Both
 * hianyzik and letoltMind share a tab-separated hash cache file, which lets unchanged files skip
 * rehashing when size and modification time still match. Each download lands in a ".resz" file,
 * resumes through HTTP Range, and replaces the target only after its size, MD5 and SHA-256 match;
 * keszMent and kesz record and recheck the finished state.
 */
package hu.pridera.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Pridera kliens szinkronizalas - Android.
//
//   Egy alairt kliens lista (verzio + fajlok: ut|sha|md5|meret) szerint
//   felszinkronizalja a lokalis Pridera mappat.
//
//   Szabalyok:
//     - csak ervenyes alairasu listat fogad el;
//     - statikus kivetel-lista szerint szur (kiterjesztes, mappa, gyoker fajl);
//     - csak a hianyzo vagy valtozott fajlokat tolti le;
//     - ".resz" kiegeszito letoltes (HTTP Range) - egy szakadas utan folytathato;
//     - modositasi ido + meret + MD5 + SHA256 cache (kliens_cache.txt), hogy ne
//       kelljen minden fajlt ujra vegigolvasni;
//     - a szurt (csak ha nincs) fajlokat csak hianyuk eseten potolja;
//     - siker eseten "kesz allapot" mentese.
public final class PrideraKliens {
    // Mobilnetes letoltesnel efolott a meret folott kell rakerdezni (bajt).
    public static final long MOBILNET_KERDES = 52428800L;

    /**
     * Not final, so other code can replace the server base address at runtime.
     */
    public static String VPS_URL = "http://203.0.113.10:8080/";

    // Statikus kivetel-lista.
    static final java.util.Set<String> KIHAGY_KITERJ = new java.util.HashSet<>(java.util.Arrays.asList(
            "exe", "dll", "asi", "m3d", "flt", "pdb", "pyd",
            "bat", "cmd", "lnk", "log", "tmp", "resz"));      // "resz" = felbemaradt letoltes
    /**
     * Matched only against the first path segment, after szuro has lowercased the path.
     */
    static final java.util.Set<String> KIHAGY_MAPPA = new java.util.HashSet<>(java.util.Arrays.asList(
            "miles", "screenshot", "upload", "wndconf", "mark"));
    /**
     * Names that are skipped only when the file sits directly in the root; the same name in a
     * subfolder passes.
     */
    static final java.util.Set<String> KIHAGY_GYOKER = new java.util.HashSet<>(java.util.Arrays.asList(
            "keysave", "syserr.txt", "log.txt", "errorlog.txt", "patchlog.txt", "config.ini"));
    // Testre szabhato fajlok: a meglevo helyi verzio soha sem kerul felulirasra.
    static final java.util.Set<String> CSAK_HA_NINCS_KITERJ =
            new java.util.HashSet<>(java.util.Arrays.asList("cfg", "inf", "pkl"));
    /**
     * Root-only names; elsewhere these names pass as normal files.
     */
    static final java.util.Set<String> CSAK_HA_NINCS_GYOKER =
            new java.util.HashSet<>(java.util.Arrays.asList("pickupfilter.dat", "chat_filter.bin"));
    // Ezeket a mappakat mindig letrehozza (uresen is).
    static final String[] URES_MAPPAK = {
            "mark", "wndconf", "screenshot", "upload", "lib/chatConfig", "lib/mark"};

    /**
     * One file entry from the signed list, already accepted by szuro.
     */
    public static final class Cel {
        public String ut;          // Pridera-relativ, normalizalt (/-jel)
        /**
         * Expected size in bytes; both the download and hianyzik's quick size check compare
         * against it.
         */
        public long meret;
        /**
         * Lowercase hex digest from the list; when null, egyezik does not check it.
         */
        public String md5;
        public String sha;
        /**
         * alapUrl followed by the segment-wise encoded path built by urlUt.
         */
        public String url;
        public boolean csakHaNincs;   // szurt: csak pottolando, sosem frissitendo
    }

    // 0 = kihagyando, 1 = normal, 2 = csak hianyzas eseten letoltendo.
    public static int szuro(String ut) {
        // Backslashes and letter case are normalised first, so "Lib\\Mark\\x.txt" and
        // "lib/mark/x.txt" get the same verdict.
        ut = ut.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        if (ut.isEmpty() || ut.startsWith("/")) return 0;
        // The -1 limit keeps trailing empty segments, so "a//b" and "a/" are rejected; any segment
        // starting with a dot, including "..", is rejected too.
        for (String r : ut.split("/", -1))
            if (r.isEmpty() || r.startsWith(".") || r.equals("..")) return 0;
        // -1 means the file is in the root, which the root-only name checks below depend on.
        int elso = ut.indexOf('/');
        String nev = ut.substring(ut.lastIndexOf('/') + 1);
        // Only the text after the last dot counts: "x.tar.gz" gives "gz", and a name without a dot
        // gives "".
        String ext = nev.contains(".") ? nev.substring(nev.lastIndexOf('.') + 1) : "";
        // Skip rules run before the only-if-missing rules, so "mark/a.cfg" returns 0 rather than
        // 2.
        if (KIHAGY_KITERJ.contains(ext)) return 0;
        if (elso > 0 && KIHAGY_MAPPA.contains(ut.substring(0, elso))) return 0;
        // Compared in lowercase, so this also covers the "lib/chatConfig" folder that mappak
        // creates.
        if (ut.startsWith("lib/chatconfig/")) return 0;   // felhasznalo-beallitasok - nem szinkronizaljuk
        if (ut.startsWith("lib/mark/")) return 0;
        if (elso < 0 && KIHAGY_GYOKER.contains(nev)) return 0;
        // Example: "game.cfg" returns 2, while "data/pickupfilter.dat" returns 1 because the name
        // rule applies only in the root.
        if (CSAK_HA_NINCS_KITERJ.contains(ext) || (elso < 0 && CSAK_HA_NINCS_GYOKER.contains(nev)))
            return 2;
        return 1;
    }

    // Az ut darabjait kulon URL-kodolja (szokoz: %20), a '/' elvalasztok maradnak.
    static String urlUt(String ut) {
        // URLEncoder gives form encoding, where a space becomes "+" and a literal "+" becomes
        // "%2B". Replacing "+" afterwards therefore touches only spaces: "my file+1.txt" becomes
        // "my%20file%2B1.txt".
        StringBuilder sb = new StringBuilder();
        for (String r : ut.split("/")) {
            if (sb.length() > 0) sb.append('/');
            try {
                sb.append(java.net.URLEncoder.encode(r, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);   // az UTF-8 mindig megvan
            }
        }
        return sb.toString();
    }

    // A kliens lista alairasanak ellenorzese, majd a szuron atjutott celok
    // beirasa az alapbol map-be (kisbetus ut szerint). alapUrl: ahonnan a
    // fajlok jonnek ("http://.../"). Visszaadja a lista verziojat.
    public static long alapLista(String torzs, String alapUrl,
                                   Map<String, Cel> alapbol) throws IOException {
        // The first part is the text whose signature is checked against the second part; only that
        // first part is parsed.
        String[] reszek = PrideraFrissites.szetszed(torzs);
        if (!PrideraFrissites.alairasJo(reszek[0], reszek[1]))
            throw new IOException("a kliens lista alairasa nem stimmel");
        long verzio = 0;
        // If there are several "verzio=" lines, the last one wins. "verzio=" is 7 characters and
        // "fajl=" is 5, which gives the substring offsets below.
        for (String sor : reszek[0].split("\n")) {
            if (sor.startsWith("verzio=")) {
                verzio = Long.parseLong(sor.substring(7).trim());
            } else if (sor.startsWith("fajl=")) {
                String[] m = sor.substring(5).split("\\|");
                // The four-field check runs before filtering, so even a path that would be skipped
                // fails the whole list if it is malformed.
                if (m.length != 4) throw new IOException("hibas sor a kliens listaban: " + sor);
                Cel c = new Cel();
                // The path keeps its case here; only the map key below is lowercased.
                c.ut = m[0].replace('\\', '/');
                int szint = szuro(c.ut);
                if (szint == 0) continue;
                c.sha = m[1].toLowerCase(java.util.Locale.ROOT);
                c.md5 = m[2].toLowerCase(java.util.Locale.ROOT);
                c.meret = Long.parseLong(m[3]);
                c.url = alapUrl + urlUt(c.ut);
                c.csakHaNincs = szint == 2;
                // Entries whose paths differ only by case share one key, so the later line
                // overwrites the earlier one.
                alapbol.put(c.ut.toLowerCase(java.util.Locale.ROOT), c);
            }
        }
        // Checked after the loop, so entries already put into alapbol stay in the caller's map
        // even when this throws.
        if (verzio <= 0) throw new IOException("hianyos kliens lista");
        return verzio;
    }

    // Cache-sor: ut \t meret \t ido \t md5 \t sha
    static final class Bej {
        /**
         * ido holds File.lastModified milliseconds, compared for exact equality.
         */
        long meret, ido;
        String md5, sha;
    }

    /**
     * A missing cache gives an empty map, and lines without five tab-separated fields are skipped.
     * A parse error stops reading but keeps the entries read so far, so a damaged cache only
     * causes more rehashing.
     */
    static Map<String, Bej> cacheBe(java.io.File cache) {
        Map<String, Bej> bejegyzesek = new HashMap<>();
        if (!cache.isFile()) return bejegyzesek;
        try (BufferedReader br = new BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(cache), java.nio.charset.StandardCharsets.UTF_8))) {
            String sor;
            while ((sor = br.readLine()) != null) {
                String[] m = sor.split("\t");
                if (m.length != 5) continue;
                Bej b = new Bej();
                b.meret = Long.parseLong(m[1]);
                b.ido = Long.parseLong(m[2]);
                b.md5 = m[3];
                b.sha = m[4];
                bejegyzesek.put(m[0], b);
            }
        } catch (Exception e) {
            PrideraFrissites.naplo("kliens cache olvasasi hiba: " + e);
        }
        return bejegyzesek;
    }

    /**
     * The content is written and synced to a ".uj" file first and then renamed over the cache. A
     * failed write returns early and leaves the old cache in place.
     */
    static synchronized void cacheKi(java.io.File cache, Map<String, Bej> bejegyzesek) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Bej> e : bejegyzesek.entrySet()) {
            Bej b = e.getValue();
            sb.append(e.getKey()).append('\t').append(b.meret).append('\t').append(b.ido)
                    .append('\t').append(b.md5).append('\t').append(b.sha).append('\n');
        }
        java.io.File tmp = new java.io.File(cache.getPath() + ".uj");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            fos.getFD().sync();
        } catch (IOException e) {
            PrideraFrissites.naplo("kliens cache irasi hiba: " + e);
            return;
        }
        tmp.renameTo(cache);
    }

    static java.security.MessageDigest md(String name) {
        try {
            return java.security.MessageDigest.getInstance(name);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e);   // az MD5 es a SHA-256 mindig megvan
        }
    }

    // Hianyzo celok: ha a cache-ben a meret es a modositasi ido egyezik, nem
    // olvassa at ujra a fajlt, csak az uj/valtozott fajlokat hasheli.
    public interface Haladas {
        void halad(long keszBajt, long osszesBajt);
    }

    /**
     * Per target, in this order: a missing file is needed, even if only-if-missing; an existing
     * only-if-missing file is left alone; a size mismatch is needed without hashing; a cache hit
     * compares the stored hashes; everything else is rehashed below.
     */
    public static List<Cel> hianyzik(java.io.File alap, Collection<Cel> celok,
                                      java.io.File cacheFajl, Haladas haladas) throws IOException {
        Map<String, Bej> bejegyzesek = cacheBe(cacheFajl);
        List<Cel> kell = new ArrayList<>();
        List<Cel> atnez = new ArrayList<>();
        long ossz = 0;
        for (Cel c : celok) {
            java.io.File fajl = new java.io.File(alap, c.ut);
            if (!fajl.isFile()) {
                kell.add(c);
                continue;
            }
            if (c.csakHaNincs) continue;    // szurt fajl: a meglevot nem frissiti
            if (fajl.length() != c.meret) { kell.add(c); continue; }
            // The cache key is the path as it appears in Cel.ut, not the lowercased key alapLista
            // uses.
            Bej b = bejegyzesek.get(c.ut);
            if (b != null && b.meret == fajl.length() && b.ido == fajl.lastModified()) {
                if (!egyezik(c, b.md5, b.sha)) kell.add(c);   // a hash nem egyezik: elavult lokalis adat
                continue;
            }
            atnez.add(c);
            // ossz sums only the files to rehash, so progress here covers hashing work, not the
            // whole list.
            ossz += c.meret;
        }
        // The 128 KiB (131072 byte) buffer is shared by all files, and both digests are fed from
        // the same read.
        byte[] buf = new byte[128 << 10];
        long olvasott = 0;
        for (Cel c : atnez) {
            java.io.File fajl = new java.io.File(alap, c.ut);
            java.security.MessageDigest md5 = md("MD5");
            java.security.MessageDigest sha = md("SHA-256");
            try (java.io.InputStream is = new java.io.FileInputStream(fajl)) {
                int n;
                while ((n = is.read(buf)) > 0) {
                    md5.update(buf, 0, n);
                    sha.update(buf, 0, n);
                    olvasott += n;
                    // Fires when the running total crosses a multiple of 8 MiB (0x7FFFFF + 1 =
                    // 8388608). For example, 8300000 plus 131072 gives 8431072, whose remainder
                    // 42464 is below n; since n never exceeds 8 MiB, at most one crossing fits in
                    // a read.
                    if (haladas != null && (olvasott & 0x7FFFFF) < n) haladas.halad(olvasott, ossz);
                }
            }
            Bej b = new Bej();
            b.meret = fajl.length();
            b.ido = fajl.lastModified();
            b.md5 = PrideraFrissites.hex(md5.digest());
            b.sha = PrideraFrissites.hex(sha.digest());
            bejegyzesek.put(c.ut, b);
            if (!egyezik(c, b.md5, b.sha)) kell.add(c);
        }
        // Files that were missing or had the wrong size never touch the cache, so it is rewritten
        // only when something was actually rehashed.
        if (!atnez.isEmpty()) cacheKi(cacheFajl, bejegyzesek);
        return kell;
    }

    /**
     * equalsIgnoreCase makes hex case irrelevant, and a null expected hash counts as a match.
     */
    static boolean egyezik(Cel c, String md5, String sha) {
        return (c.md5 == null || c.md5.equalsIgnoreCase(md5))
                && (c.sha == null || c.sha.equalsIgnoreCase(sha));
    }

    // Letoltes: ".resz"-be, folytatas HTTP Range-dzsel, a vegen ellenorzes.
    // Legfeljebb SZALAK szalon fut, fajlonkent legfeljebb harom probaval;
    // az elso vegleges hiba leallitja a tobbi szalat is.
    public static void letoltMind(java.io.File alap, List<Cel> kell,
                                   java.io.File cacheFajl, Haladas haladas,
                                   java.util.concurrent.atomic.AtomicBoolean megallj) throws IOException {
        // Reloaded from disk, so entries that hianyzik just wrote are kept when this method
        // rewrites the file.
        Map<String, Bej> bejegyzesek = cacheBe(cacheFajl);
        long ossz = 0;
        for (Cel c : kell) ossz += c.meret;
        final long vegOssz = ossz;
        java.util.concurrent.atomic.AtomicLong osszLetolt = new java.util.concurrent.atomic.AtomicLong();
        java.util.concurrent.atomic.AtomicInteger kovetkezo = new java.util.concurrent.atomic.AtomicInteger();
        IOException[] elso = new IOException[1];

        // With SZALAK = 3: two files start 2 threads, ten files start 3, and an empty list still
        // starts 1 thread, which exits at once.
        final int szalakSzama = Math.min(SZALAK, Math.max(1, kell.size()));
        Thread[] szalak = new Thread[szalakSzama];
        for (int t = 0; t < szalakSzama; t++) {
            Runnable mit = () -> {
                while (true) {
                    // The shared atomic counter hands each index to exactly one thread, so no file
                    // is downloaded twice.
                    int i = kovetkezo.getAndIncrement();
                    if (i >= kell.size() || megallj.get()) break;
                    Cel c = kell.get(i);
                    IOException hiba = null;
                    // A retry resumes from the ".resz" left by the failed attempt unless letoltEgy
                    // deleted it. A stop request ends the retries with the last error still set.
                    for (int proba = 1; proba <= 3 && !megallj.get(); proba++) {
                        try {
                            Bej b = letoltEgy(alap, c, osszLetolt, vegOssz, haladas, megallj);
                            // bejegyzesek is a plain HashMap shared by all threads.
                            synchronized (bejegyzesek) {
                                bejegyzesek.put(c.ut, b);
                            }
                            hiba = null;
                            break;
                        } catch (IOException e) {
                            hiba = e;
                            PrideraFrissites.naplo(
                                    "letoltesi hiba (" + proba + ". proba): " + c.ut + ": " + e);
                            try {
                                // Waits 1.5 s, 3 s, then 4.5 s after the first, second and third
                                // failures.
                                Thread.sleep(1500L * proba);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // Only the first final error is kept; later ones are just logged. Setting the
                    // flag makes the other threads stop after their current read or file.
                    if (hiba != null) {
                        synchronized (elso) {
                            if (elso[0] == null) elso[0] = hiba;
                        }
                        megallj.set(true);
                    }
                }
            };
            szalak[t] = new Thread(mit, "PrideraKliens-" + t);
            szalak[t].start();
        }
        for (Thread szal : szalak) {
            try {
                szal.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting asks the workers to stop, and the loop still joins
                // the remaining threads.
                megallj.set(true);
            }
        }
        // The cache is written even after a failure, so files that completed are not rehashed next
        // time.
        synchronized (bejegyzesek) {
            cacheKi(cacheFajl, bejegyzesek);
        }
        if (elso[0] != null) throw elso[0];
        // Also reached when the caller set megallj, either before the call or during it.
        if (megallj.get()) throw new IOException("megszakitva");
    }

    /**
     * Returns the cache entry for the finished file and adds its bytes to osszLetolt. On failure
     * the ".resz" usually stays for a later resume, and its bytes are subtracted again.
     */
    static Bej letoltEgy(java.io.File alap, Cel c, java.util.concurrent.atomic.AtomicLong osszLetolt, long vegOssz,
                          Haladas haladas, java.util.concurrent.atomic.AtomicBoolean megallj) throws IOException {
        java.io.File celFajl = new java.io.File(alap, c.ut);
        java.io.File reszFajl = new java.io.File(alap, c.ut + ".resz");
        java.io.File szulo = celFajl.getParentFile();
        // mkdirs returns false when the folder already exists, so only a missing directory counts
        // as a failure.
        if (szulo != null && !szulo.mkdirs() && !szulo.isDirectory())
            throw new IOException("nem tudom letrehozni: " + szulo);

        java.security.MessageDigest md5 = md("MD5");
        java.security.MessageDigest sha = md("SHA-256");
        long kesz = reszFajl.isFile() ? reszFajl.length() : 0;
        // Example: a "tul nagy" failure can leave a part longer than meret; the next try deletes
        // it here and starts from zero.
        if (kesz > c.meret) {                     // a vartnal nagyobb hulladek
            reszFajl.delete();
            kesz = 0;
        }
        byte[] buf = new byte[64 << 10];
        // The existing part is rehashed so the final digests cover the whole file without
        // rereading it after the download.
        if (kesz > 0) {                           // meglevo resz vissza-hashelese
            try (java.io.InputStream is = new java.io.FileInputStream(reszFajl)) {
                long maradt = kesz;
                while (maradt > 0) {
                    int r = is.read(buf, 0, (int) Math.min(buf.length, maradt));
                    if (r <= 0) break;
                    md5.update(buf, 0, r);
                    sha.update(buf, 0, r);
                    maradt -= r;
                }
            }
        }
        // A meglevo resz mar beszamit a letoltott mennyisegbe.
        osszLetolt.addAndGet(kesz);
        boolean sikeres = false;
        try {
            // An empty file needs no request: the empty ".resz" passes the size check and is
            // verified against the hashes of empty content.
            if (c.meret == 0) {
                new java.io.FileOutputStream(reszFajl).close();
            } else if (kesz < c.meret) {
                HttpURLConnection kapcs = PrideraFrissites.nyit(c.url, 10000, 30000);
                try {
                    // "bytes=N-" asks for everything from offset N, the first byte the part lacks.
                    if (kesz > 0) kapcs.setRequestProperty("Range", "bytes=" + kesz + "-");
                    int kod = kapcs.getResponseCode();
                    // 416 means the server rejects the range, so the part is deleted and the next
                    // try starts from zero.
                    if (kod == 416) {
                        reszFajl.delete();
                        throw new IOException(c.ut + ": HTTP 416");
                    }
                    boolean resz = (kod == 206);
                    if (kod != 200 && kod != 206)
                        throw new IOException(c.ut + ": HTTP " + kod);
                    // A 200 reply carries the full body, so the counted bytes, the offset and both
                    // digests start over.
                    if (!resz && kesz > 0) {          // a szerver az egeszet kuldte
                        osszLetolt.addAndGet(-kesz);
                        kesz = 0;
                        md5.reset();
                        sha.reset();
                    }
                    try (java.io.InputStream is = kapcs.getInputStream();
                         java.io.RandomAccessFile ram = new java.io.RandomAccessFile(reszFajl, "rw")) {
                        // Truncating to kesz drops any bytes past the resume point, or the whole
                        // old part after a 200 reply.
                        ram.setLength(kesz);          // ne maradhasson regi farok
                        ram.seek(kesz);
                        int n; long utolso = System.nanoTime();
                        while ((n = is.read(buf)) > 0) {
                            if (megallj.get()) throw new IOException("megszakitva");
                            ram.write(buf, 0, n);
                            md5.update(buf, 0, n);
                            sha.update(buf, 0, n);
                            kesz += n;
                            // Checked per chunk, so an oversized body fails as soon as it passes
                            // the listed size.
                            if (kesz > c.meret)
                                throw new IOException(c.ut + ": tul nagy");
                            long aktual = osszLetolt.addAndGet(n);
                            long most = System.nanoTime();
                            // 200000000 ns limits progress callbacks to one every 0.2 s per
                            // thread.
                            if (haladas != null && most - utolso > 200_000_000L) {
                                utolso = most;
                                haladas.halad(aktual, vegOssz);
                            }
                        }
                        // Synced before verification and rename, so the renamed file is complete
                        // on disk.
                        ram.getFD().sync();
                    }
                } finally {
                    kapcs.disconnect();
                }
            }
            // Also catches a stream that ended early.
            if (kesz != c.meret)
                throw new IOException(c.ut + ": csonka (" + kesz + "/" + c.meret + ")");
            String md5Hex = PrideraFrissites.hex(md5.digest());
            String shaHex = PrideraFrissites.hex(sha.digest());
            // The part is deleted because a wrong checksum cannot be fixed by resuming it.
            if (!egyezik(c, md5Hex, shaHex)) {
                reszFajl.delete();
                throw new IOException(c.ut + ": hibas ellenorzoosszeg");
            }
            // The old target is removed first, because File.renameTo onto an existing file is
            // platform-dependent.
            if (celFajl.exists() && !celFajl.delete())
                throw new IOException("nem tudom lecserelni: " + celFajl);
            if (!reszFajl.renameTo(celFajl))
                throw new IOException("nem tudom atnevezni: " + reszFajl);
            // Length and time come from the renamed file, so the next hianyzik call gets a cache
            // hit on it.
            Bej b = new Bej();
            b.meret = celFajl.length();
            b.ido = celFajl.lastModified();
            b.md5 = md5Hex;
            b.sha = shaHex;
            sikeres = true;
            if (haladas != null) haladas.halad(osszLetolt.get(), vegOssz);
            return b;
        } finally {
            // The retry adds the existing part again, so without this subtraction progress would
            // count it twice.
            if (!sikeres) osszLetolt.addAndGet(-kesz);   // sikertelen fajl nem szamit bele a haladasba
        }
    }

    // A kesz allapot mentese: a nem szurt celok utja es merete soronkent.
    public static void keszMent(java.io.File kesz, Collection<Cel> alap) {
        // Only-if-missing files are left out, so kesz never checks them. The file is written in
        // place, without a temporary copy.
        StringBuilder sb = new StringBuilder();
        for (Cel c : alap) {
            if (c.csakHaNincs) continue;
            sb.append(c.ut).append('\t').append(c.meret).append('\n');
        }
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(kesz)) {
            fos.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            PrideraFrissites.naplo("kliens_kesz.txt irasi hiba: " + e);
        }
    }

    // A "kesz" allapot ellenorzese: minden mentett fajl megvan-e a mentett merettel.
    public static boolean kesz(java.io.File alap, java.io.File kesz) {
        // True only if the state file exists, has at least one valid line, and each listed file
        // exists with exactly the recorded size; the hashes are not checked.
        if (!kesz.isFile()) return false;
        try (BufferedReader br = new BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(kesz), java.nio.charset.StandardCharsets.UTF_8))) {
            String sor;
            int darab = 0;
            while ((sor = br.readLine()) != null) {
                String[] m = sor.split("\t");
                // Lines without exactly two tab-separated fields are skipped and do not count
                // toward darab.
                if (m.length != 2) continue;
                java.io.File f = new java.io.File(alap, m[0]);
                if (!f.isFile() || f.length() != Long.parseLong(m[1])) return false;
                darab++;
            }
            return darab > 0;
        } catch (Exception e) {
            // A size that does not parse, or a read error, counts as not finished.
            return false;
        }
    }

    // Az URES_MAPPAK letrehozasa az alap mappaban.
    public static void mappak(java.io.File alap) {
        // Folders that already exist are left as they are; the return value of mkdirs is not
        // checked.
        for (String m : URES_MAPPAK) new java.io.File(alap, m).mkdirs();
    }

    // Egyszerre futo letolto szalak szama.
    static final int SZALAK = 3;
}
