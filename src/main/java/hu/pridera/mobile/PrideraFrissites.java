/*
 * Decides which engine build the app loads, and installs newer ones. A signed descriptor is split
 * and checked against the embedded EC public key before it is parsed. Downloads stream into a
 * .resz file, and engine files taken from an APK stream into a vN.tmp folder; each file is hashed
 * with SHA-256 and gets its final name only when the digest matches. All persistent state is
 * allapot.txt under the frissites root, read by Allapot.betolt and replaced through a temporary
 * file by ment. The synchronized static methods serialise these read-modify-write cycles. At
 * startup motorValaszt must run before motorRendben, because it counts an attempt that
 * motorRendben clears.
 */
package hu.pridera.mobile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A mobil motor frissitese: alairt leiro (apk.txt) ellenorzese, letoltes,
 * verziomappak telepitese es az allapot (allapot.txt) kezelese.
 *
 *  - Atomi telepites: a friss verzio elobb sajat mappaba kerul es
 *    ellenorzoosszegek alapjan ellenorizve lesz; csak ezutan valik aktivva.
 *  - Ujrainditas-ciklus-vedelem: ha ugyanaz a frissites ketszer egymas
 *    utan sem tud elindulni, "rossz"-nak jeloli es az APK motorjaval indit.
 *  - Visszailles: ervenyes frissites hianyaban az APK-ba epitett motor indul.
 */
public final class PrideraFrissites {

    /** A frissitescsomag alap URL-je. */
    public static String ALAP_URL = "https://frissites.example/Admin/android/";

    /** A csomag alairasahoz tartozo publikus kulcs (X.509 SubjectPublicKeyInfo,
     * base64 DER, EC P-256). */
    static String KULCS =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4kOjOt1OhZOBvujmCOzZNglR"
      + "RPPy2oKNbCZCaMwQze19TmCGGDfSKlXG6kD5k+03Z+8Q89C0dCTXfbVE5SFK"
      + "8g==";

    /** Ennyi sikertelen indulasi proba utan a frissites rossznak lesz jelolve. */
    static final int MAX_PROBA = 2;

    /** Naplo: alapbol a standard kimenetre ir; felulirhato. */
    public static Consumer<String> sNaplo = u -> System.out.println("[frissites] " + u);

    /**
     * Catches Throwable, so errors as well as exceptions from the replaceable sNaplo are dropped,
     * including the NullPointerException of a null consumer.
     */
    static void naplo(String u) {
        try {
            sNaplo.accept(u);
        } catch (Throwable ignored) {
            // a naplozas soha nem allithatja le a frissitest
        }
    }

    // ---- csomag-fejlec (apk.txt) ----

    /** A frissitescsomag leiroja. */
    public static final class ApkInfo {
        /**
         * apkInfo rejects the descriptor unless verzio and meret end up positive and sha has
         * exactly 64 characters; nev and burok may stay empty.
         */
        public int verzio;
        public String nev = "";
        public String burok = "";
        public long meret;
        public String sha = "";
    }

    /** Az apk.txt elemzese (kulcs=ertek, UTF-8). */
    public static ApkInfo apkInfo(String szoveg) throws IOException {
        ApkInfo a = new ApkInfo();
        // Lines are split on \n only. trim removes a trailing \r, and a leading byte-order mark is
        // stripped separately. Unknown keys are ignored, and a repeated key keeps its last value.
        for (String sor : szoveg.split("\n")) {
            String t = sor.trim();
            if (t.startsWith("\ufeff")) {
                t = t.substring(1);
            }
            int i = t.indexOf('=');
            // Skips lines with no '=', lines that start with it, and lines starting with #.
            if (i <= 0 || t.startsWith("#")) {
                continue;
            }
            String k = t.substring(0, i).trim();
            String v = t.substring(i + 1).trim();
            switch (k) {
                case "verzio":
                    // A non-numeric value throws NumberFormatException, which is unchecked, not
                    // the declared IOException.
                    a.verzio = Integer.parseInt(v);
                    break;
                case "nev":
                    a.nev = v;
                    break;
                case "burok":
                    a.burok = v;
                    break;
                case "meret":
                    a.meret = Long.parseLong(v);
                    break;
                case "sha256":
                    // Lower-cased so it compares with the lowercase output of hex.
                    a.sha = v.toLowerCase();
                    break;
                default:
                    break;
            }
        }
        // Example: verzio=0, a 63-character hash, or a missing meret line all fail here.
        if (a.verzio <= 0 || a.sha.length() != 64 || a.meret <= 0) {
            throw new IOException("hianyos apk.txt");
        }
        return a;
    }

    // ---- alairas ----

    /**
     * Szetszedi az apk.txt szoveget az alairt torzsre es az alairasra.
     * @return [torzs, alairasBase64] – az alairas null, ha hianyzik.
     */
    static String[] szetszed(String szoveg) {
        // The byte-order mark is removed from the whole text first, so the signed body never
        // contains it.
        if (szoveg.startsWith("\ufeff")) {
            szoveg = szoveg.substring(1);
        }
        StringBuilder torzs = new StringBuilder();
        String alairas = null;
        // Blank and whitespace-only lines are dropped, and the body is rebuilt as the remaining
        // lines joined by single \n with no trailing newline. CRLF and LF files therefore give the
        // same signed bytes.
        for (String s : szoveg.split("\n", -1)) {
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.trim().isEmpty()) {
                continue;
            }
            // The alairas= line may appear anywhere. It is left out of the body, and if it appears
            // more than once the last one wins.
            if (s.startsWith("alairas=")) {
                alairas = s.substring(8).trim();
            } else {
                if (torzs.length() > 0) {
                    torzs.append('\n');
                }
                torzs.append(s);
            }
        }
        return new String[] {torzs.toString(), alairas};
    }

    static boolean alairasJo(String torzs, String alairasB64) {
        // A missing or empty signature counts as invalid. The body must be exactly what szetszed
        // produced, encoded as UTF-8.
        if (alairasB64 == null || alairasB64.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded from KULCS on every call. Any decoding, key or signature-format
            // failure is caught below and reported as false rather than thrown.
            PublicKey kulcs = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(KULCS)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(kulcs);
            sig.update(torzs.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(alairasB64));
        } catch (Exception e) {
            naplo("alairas ellenorzes hiba: " + e);
            return false;
        }
    }

    /** A motor.txt elemzese: kulcs=ertek sorok + "fajl=ut|sha256". */
    public static Map<String, String> motorTxt(InputStream be) throws IOException {
        // A fajl=path|hash line is stored under the path itself with its hash lower-cased, so
        // paths and plain keys such as verzio share one map. The stream is not closed here;
        // apkMotorTxt closes it.
        Map<String, String> kt = new HashMap<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(be, StandardCharsets.UTF_8));
        String sor;
        while ((sor = br.readLine()) != null) {
            int i = sor.indexOf('=');
            if (i <= 0) {
                continue;
            }
            String k = sor.substring(0, i).trim();
            String v = sor.substring(i + 1).trim();
            if (k.equals("fajl")) {
                int b = v.indexOf('|');
                // A fajl value with no '|', or with '|' first, is dropped.
                if (b > 0) {
                    kt.put(v.substring(0, b), v.substring(b + 1).toLowerCase());
                }
            } else {
                kt.put(k, v);
            }
        }
        return kt;
    }

    // ---- mappa-elrendezes ----

    /** A frissites gyokere a program konyvtaraban. */
    public static File gyoker(File programKonyvtar) {
        return new File(programKonyvtar, "frissites");
    }

    static File verzioMappa(File gyoker, int verzio) {
        // Example: version 12 lives in frissites/v12. torolMind depends on this v prefix.
        return new File(gyoker, "v" + verzio);
    }

    /** Ervenyesnek az a mappa szamit, amelyben van hash.txt (a telepites a
     * sikeres ellenorzes utan irja). */
    static boolean ervenyes(File mappa) {
        // A null folder counts as invalid, so aktivMappa can pass null straight in.
        return mappa != null && new File(mappa, "hash.txt").isFile();
    }

    /**
     * Ha az APK ideje megvaltozott, a korabbi frissitesek elavultak:
     * torles es uj allapot.
     */
    static synchronized Allapot rendbeTesz(File gyoker, long apkIdo) {
        // The stored APK timestamp keys the whole state. Any difference wipes every version folder
        // and resets aktiv, rossz, probak and kihagy. A missing file loads apkIdo 0, which also
        // differs from any nonzero apkIdo.
        Allapot a = Allapot.betolt(gyoker);
        if (a.apkIdo != apkIdo) {
            // Logs only when there was an update to discard.
            if (a.aktiv != 0 || a.rossz != 0) {
                naplo("uj APK: a korabbi motor-frissitesek torolve");
            }
            torolMind(gyoker, -1);
            a = new Allapot();
            a.apkIdo = apkIdo;
            a.ment(gyoker);
        }
        return a;
    }

    /** A hasznalando motorverzio a lemezallapot alapjan, probaszamlalas nelkul. */
    public static int helyiVerzio(File gyoker, int apkVerzio, long apkIdo) {
        Allapot a = rendbeTesz(gyoker, apkIdo);
        // Example: with apkVerzio 5, aktiv 7 and rossz 0 the result is 7 if v7 has hash.txt; with
        // rossz 7 it is 5.
        return (a.aktiv > apkVerzio && a.aktiv != a.rossz
                && ervenyes(verzioMappa(gyoker, a.aktiv))) ? a.aktiv : apkVerzio;
    }

    public static int rosszVerzio(File gyoker) {
        // Gives 0 when nothing is marked bad or allapot.txt is missing or unreadable.
        return Allapot.betolt(gyoker).rossz;
    }

    /** A felhasznalo ezt a verziot kihagyta-e. */
    public static boolean kihagyott(File gyoker, String verzio) {
        // An exact string comparison, re-read from disk on every call, so "7" and "v7" differ.
        return verzio.equals(Allapot.betolt(gyoker).kihagy);
    }

    /** Rogziti, hogy ezt a verziot a felhasznalo kihagyta. */
    public static synchronized void kihagy(File gyoker, String verzio) {
        // Only kihagy changes; rendbeTesz clears it again when the APK timestamp changes.
        Allapot a = Allapot.betolt(gyoker);
        a.kihagy = verzio;
        a.ment(gyoker);
    }

    /**
     * A program inditasakor hivando: eldonti, melyik motor induljon, es
     * noveli a probak szamat. Ha ugyanaz a frissites tobbszor egymas utan
     * sem tud elindulni, "rossz"-nak jeloli es az APK motorjat hasznalja.
     * @return a betoltendo motormappa, vagy null = az APK-ba epitett motor
     */
    public static synchronized File motorValaszt(File gyoker, int apkVerzio, long apkIdo) {
        // Returns null in three cases: there is no newer active version or it is the bad one; its
        // folder lacks hash.txt, which clears aktiv; or the attempt limit is reached.
        Allapot a = rendbeTesz(gyoker, apkIdo);
        if (a.aktiv <= apkVerzio || a.aktiv == a.rossz) {
            return null;
        }
        File mappa = verzioMappa(gyoker, a.aktiv);
        if (!ervenyes(mappa)) {
            naplo("a v" + a.aktiv + " motor mappa hianyzik, az APK motorja indul");
            a.aktiv = 0;
            a.probak = 0;
            a.ment(gyoker);
            return null;
        }
        // With MAX_PROBA 2, the first start raises probak to 1 and the second to 2. If
        // motorRendben never ran, the third call lands here and marks the version bad.
        if (a.probak >= MAX_PROBA) {
            naplo("a v" + a.aktiv + " motor " + a.probak + "x elhasalt indulaskor: rossznak jelolve, az APK motorja indul");
            a.rossz = a.aktiv;
            a.aktiv = 0;
            a.probak = 0;
            a.ment(gyoker);
            // -1 matches no folder name, so every version folder is deleted.
            torolMind(gyoker, -1);
            return null;
        }
        // The attempt is saved before the engine loads, so a crash during loading still leaves the
        // increment on disk.
        a.probak++;
        a.ment(gyoker);
        return mappa;
    }

    /** Sikeres indulas utan nullazza a probalkozasokat. */
    public static synchronized void motorRendben(File gyoker) {
        // Writes only when probak is nonzero, so repeated calls after a good start do not rewrite
        // the file.
        Allapot a = Allapot.betolt(gyoker);
        if (a.probak != 0) {
            a.probak = 0;
            a.ment(gyoker);
        }
    }

    /** Az aktiv frissitest rossznak jeloli, es torli a verziomappakat. */
    public static synchronized void motorRossz(File gyoker) {
        // rossz keeps the disabled version until a new APK timestamp resets the state. Folders are
        // deleted even when nothing is active.
        Allapot a = Allapot.betolt(gyoker);
        if (a.aktiv != 0) {
            a.rossz = a.aktiv;
            a.aktiv = 0;
            a.probak = 0;
            a.ment(gyoker);
        }
        torolMind(gyoker, -1);
    }

    /** Az APK-ba epitett motor.txt. */
    public static Map<String, String> apkMotorTxt(File apkFajl) throws IOException {
        // Both the zip and the entry stream are closed by try-with-resources.
        try (ZipFile zf = new ZipFile(apkFajl)) {
            ZipEntry e = zf.getEntry("assets/motor.txt");
            if (e == null) {
                throw new IOException("az APK-ban nincs motor.txt");
            }
            try (InputStream be = zf.getInputStream(e)) {
                return motorTxt(be);
            }
        }
    }

    /** APK-zip-nev → a motor.txt szerinti nev kepzese. */
    static String apkUt(String zipNev) {
        // Example: lib/arm64-v8a/libmain.so becomes lib/libmain.so and assets/a/b.png stays as is.
        // Directory entries, names containing .., motor.txt itself and everything else give null.
        if (zipNev.equals("lib/arm64-v8a/libmain.so")) {
            return "lib/libmain.so";
        }
        if (zipNev.startsWith("assets/") && !zipNev.equals("assets/motor.txt")
                && !zipNev.endsWith("/") && !zipNev.contains("..")) {
            return zipNev;
        }
        return null; // META-INF/ es mas nem motorfajl
    }

    /**
     * Motor kibontasa az APK-bol: a megadott motorhoz kepest eltero
     * motorfajlokat a tartalmuk hash-ere ellenorizve, atomian telepiti,
     * majd aktivva teszi az uj verziot.
     */
    public static void apkbolFrissit(File apkFajl, File gyoker,
            Map<String, String> apkMotor, long apkIdo) throws IOException {
        // ujMotor is the motor.txt inside this APK, and apkMotor is the one it is compared with.
        // Files whose hash equals apkMotor's entry are skipped, so the new folder holds only
        // changed files.
        Map<String, String> ujMotor = apkMotorTxt(apkFajl);
        // A missing verzio key reaches parseInt as null and throws NumberFormatException.
        int verzio = Integer.parseInt(ujMotor.get("verzio"));
        File tmp = new File(gyoker, "v" + verzio + ".tmp");
        // Leftovers of an interrupted run are removed before the temporary folder is created
        // again.
        torol(tmp);
        if (!tmp.mkdirs()) {
            throw new IOException("nem tudom letrehozni: " + tmp);
        }
        StringBuilder hash = new StringBuilder();
        int db = 0;
        try (ZipFile zf = new ZipFile(apkFajl)) {
            Enumeration<? extends ZipEntry> it = zf.entries();
            while (it.hasMoreElements()) {
                ZipEntry bej = it.nextElement();
                String nev = apkUt(bej.getName());
                if (nev == null) {
                    continue;
                }
                // Every engine file in the zip must be listed in motor.txt. An unlisted one aborts
                // the install before anything becomes active.
                String varSha = ujMotor.get(nev);
                if (varSha == null) {
                    throw new IOException("a motor.txt-ben nincs benne: " + nev);
                }
                if (varSha.equals(apkMotor.get(nev))) {
                    continue; // valtozatlan fajl
                }
                File cel = new File(tmp, nev);
                File szulo = cel.getParentFile();
                if (szulo != null && !szulo.isDirectory() && !szulo.mkdirs()) {
                    throw new IOException("nem tudom letrehozni: " + szulo);
                }
                MessageDigest sha;
                try {
                    sha = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                try (InputStream be = zf.getInputStream(bej);
                        FileOutputStream ki = new FileOutputStream(cel)) {
                    cel.setReadOnly();
                    byte[] puf = new byte[65536];
                    int n;
                    while ((n = be.read(puf)) > 0) {
                        ki.write(puf, 0, n);
                        sha.update(puf, 0, n);
                    }
                    // Forces the bytes to storage before the hash check, hash.txt and the rename
                    // can make the folder valid.
                    ki.getFD().sync();
                }
                // On a mismatch the folder never receives hash.txt, so ervenyes cannot accept it.
                if (!hex(sha.digest()).equals(varSha)) {
                    throw new IOException(nev + ": hibas ellenorzoosszeg");
                }
                // hash.txt lists only the copied files. If nothing changed it is still written,
                // empty, and ervenyes accepts the folder.
                hash.append(nev).append('|').append(varSha).append('\n');
                db++;
            }
        }
        try (FileOutputStream ki = new FileOutputStream(new File(tmp, "hash.txt"))) {
            ki.write(hash.toString().getBytes(StandardCharsets.UTF_8));
            ki.getFD().sync();
        }
        File kesz = verzioMappa(gyoker, verzio);
        // Any earlier folder of the same number is replaced. Only the rename makes the new content
        // appear under vN.
        torol(kesz);
        if (!tmp.renameTo(kesz)) {
            throw new IOException("nem tudom atnevezni: " + tmp);
        }
        // Uses the same monitor as the synchronized static methods, so this update cannot
        // interleave with motorValaszt or kihagy. rossz is left unchanged, so reinstalling the
        // version marked bad keeps it disabled.
        synchronized (PrideraFrissites.class) {
            Allapot a = Allapot.betolt(gyoker);
            a.aktiv = verzio;
            a.apkIdo = apkIdo;
            a.probak = 0;
            a.ment(gyoker);
        }
        // Afterwards only vN is kept.
        torolMind(gyoker, verzio);
        naplo("a v" + verzio + " motor kesz (" + db + " fajl az APK-bol): " + kesz);
    }

    /** Az aktiv, ervenyes frissitesmappa, ha van. */
    static File aktivMappa(File gyoker) {
        // Null when aktiv is 0 or below or the folder lacks hash.txt. Unlike helyiVerzio, it
        // ignores rossz and the APK version.
        Allapot a = Allapot.betolt(gyoker);
        File dir = (a.aktiv > 0) ? verzioMappa(gyoker, a.aktiv) : null;
        return ervenyes(dir) ? dir : null;
    }

    /** Elavult/hibas verziok takaritasa (csak a v-mappak, mas nem). */
    static void torolMind(File gyoker, int megtart) {
        // Removes every directory whose name starts with v except v+megtart, including vN.tmp
        // folders; allapot.txt and other files remain.
        File[] belul = gyoker.listFiles();
        if (belul == null) {
            return;
        }
        for (File f : belul) {
            String nev = f.getName();
            if (nev.startsWith("v") && f.isDirectory() && !nev.equals("v" + megtart)) {
                torol(f);
            }
        }
    }

    /**
     * Works depth-first, because File.delete fails on a non-empty directory. A failure is only
     * logged, so callers carry on and may fail later at mkdirs or renameTo.
     */
    static void torol(File f) {
        if (f.isDirectory()) {
            File[] belul = f.listFiles();
            if (belul != null) {
                for (File b : belul) {
                    torol(b);
                }
            }
        }
        if (f.exists() && !f.delete()) {
            naplo("nem torolheto: " + f);
        }
    }

    /** Gyorsitotar nelkuli HTTP kapcsolat nyitasa. */
    static HttpURLConnection nyit(String url, int connMs, int readMs) throws IOException {
        // Caching is off and identity encoding is requested; letolt detects gzip content itself
        // from its first bytes.
        HttpURLConnection kapcs = (HttpURLConnection) new URL(url).openConnection();
        kapcs.setConnectTimeout(connMs);
        kapcs.setReadTimeout(readMs);
        kapcs.setUseCaches(false);
        kapcs.setRequestProperty("Cache-Control", "no-cache");
        kapcs.setRequestProperty("Accept-Encoding", "identity");
        kapcs.setRequestProperty("User-Agent", "PeldaMobile");
        return kapcs;
    }

    // ---- halozat + kicsomagolas ----

    /** Kis szoveges leiro letoltese (max 8 MB). null = a szerveren nincs. */
    public static String szoveg(String url) throws IOException {
        // Appends t=current milliseconds, with & when a query already exists, so every request has
        // a distinct URL. A 404 gives null, and any other non-200 code throws.
        HttpURLConnection kapcs = nyit(url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis(),
                5000, 10000);
        try {
            int kod = kapcs.getResponseCode();
            if (kod == 404) {
                return null;
            }
            if (kod != 200) {
                throw new IOException(url + ": HTTP " + kod);
            }
            ByteArrayOutputStream ki = new ByteArrayOutputStream();
            try (InputStream be = kapcs.getInputStream()) {
                byte[] puf = new byte[8192];
                int db;
                while ((db = be.read(puf)) > 0) {
                    ki.write(puf, 0, db);
                    // Checked after each chunk: a body of exactly 8 MB passes, and one byte more
                    // fails.
                    if (ki.size() > 8 * 1024 * 1024) {
                        throw new IOException("tul nagy: " + url);
                    }
                }
            }
            return new String(ki.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including the 404 return.
            kapcs.disconnect();
        }
    }

    /** Letoltesi haladasjelzo: (letoltve, osszesen). */
    public interface Haladas {
        /**
         * kesz is a running total and can start above zero when several downloads share one
         * counter.
         */
        void halad(long kesz, long ossz);
    }

    /** Letoltes egy .resz fajlba ellenorzoosszeggel (gzip-pel tomoritett
     * tartalom is mehet); csak sikeres ellenorzes utan kap vegleges nevet. */
    public static void letolt(String url, File cel, String shaVart, long legfeljebb,
            long[] kesz, long ossz, Haladas haladas) throws IOException {
        // kesz is a one-element array shared across calls, so several files can feed one total
        // against ossz. Szamlalo counts raw network bytes, before any gzip decoding.
        HttpURLConnection kapcs = nyit(url, 8000, 20000);
        File resz = new File(cel.getPath() + ".resz");
        try {
            int kod = kapcs.getResponseCode();
            if (kod != 200) {
                throw new IOException(cel.getName() + ": HTTP " + kod);
            }
            File szulo = cel.getParentFile();
            if (szulo != null && !szulo.isDirectory() && !szulo.mkdirs()) {
                throw new IOException("nem tudom letrehozni: " + szulo);
            }
            // A stale .resz from an earlier attempt is removed first.
            torol(resz);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream be = new BufferedInputStream(
                    new Szamlalo(kapcs.getInputStream(), kesz, ossz, haladas), 65536)) {
                // mark and reset let the two header bytes be peeked and then read again by either
                // path.
                be.mark(4);
                int e1 = be.read();
                int e2 = be.read();
                be.reset();
                // gzip fejlec (0x1f 0x8b) eseten kibontva olvas
                InputStream tartalom = (e1 == 31 && e2 == 139)
                        ? new GZIPInputStream(be, 65536) : be;
                try (FileOutputStream ki = new FileOutputStream(resz)) {
                    resz.setReadOnly();
                    byte[] puf = new byte[65536];
                    long db = 0;
                    int n;
                    // The hash and the legfeljebb limit apply to decoded bytes; 0 or less means no
                    // limit. Example: legfeljebb 1000 with 1001 decoded bytes throws.
                    while ((n = tartalom.read(puf)) > 0) {
                        ki.write(puf, 0, n);
                        sha.update(puf, 0, n);
                        db += n;
                        if (legfeljebb > 0 && db > legfeljebb) {
                            throw new IOException(cel.getName() + ": tul nagy");
                        }
                    }
                    ki.getFD().sync();
                }
            }
            // Case-insensitive, so an uppercase expected hash also matches.
            if (!hex(sha.digest()).equalsIgnoreCase(shaVart)) {
                throw new IOException(cel.getName() + ": hibas ellenorzoosszeg");
            }
            // The old target is removed and replaced only after the hash matches. Any failure
            // above leaves an existing cel untouched.
            torol(cel);
            if (!resz.renameTo(cel)) {
                throw new IOException("nem tudom atnevezni: " + resz);
            }
            if (haladas != null) {
                // This last call bypasses the 100 ms throttle in Szamlalo, so the listener always
                // sees the final count.
                haladas.halad(kesz[0], ossz); // a pontos vegpozicio
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            kapcs.disconnect();
            // Removes the part file after any failure; after a successful rename nothing is left
            // for torol to delete.
            torol(resz);
        }
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest gives the 64 characters apkInfo
     * requires.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static final class Szamlalo extends FilterInputStream {
        final long[] kesz;
        final long ossz;
        final Haladas h;
        long utolso;

        Szamlalo(InputStream be, long[] kesz, long ossz, Haladas h) {
            super(be);
            this.kesz = kesz;
            this.ossz = ossz;
            this.h = h;
        }

        private void jelez(long db) {
            if (db <= 0) {
                return;
            }
            // The shared total grows on every read, even when the report itself is throttled.
            kesz[0] += db;
            long most = System.nanoTime();
            if (h != null && most - utolso > 100_000_000L) { // max 10x sec
                utolso = most;
                h.halad(kesz[0], ossz);
            }
        }

        @Override
        public int read() throws IOException {
            int v = super.read();
            // A single-byte read counts only when it is not at end of stream.
            if (v >= 0) {
                jelez(1);
            }
            return v;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int db = super.read(b, off, len);
            // An end-of-stream result of -1 is ignored by jelez, which adds only positive counts.
            jelez(db);
            return db;
        }
    }

    // ---- allapot ----

    /** aktiv = a tenyleges betolteni valo verzio. */
    public static final class Allapot {
        /**
         * Version to load from vN; 0 means the built-in engine.
         */
        public int aktiv;

        /**
         * Last version marked bad; motorValaszt and helyiVerzio never pick a version equal to it.
         */
        public int rossz;

        public String kihagy = "";

        /**
         * The APK timestamp this state belongs to; rendbeTesz discards everything when it differs.
         */
        public long apkIdo;

        /**
         * Start attempts since the last motorRendben, compared against MAX_PROBA.
         */
        public int probak;

        /**
         * A missing file gives all defaults. Any read or parse error, such as a non-numeric value,
         * gives a fresh default object, never a partly filled one.
         */
        static Allapot betolt(File gyoker) {
            Allapot a = new Allapot();
            File f = new File(gyoker, "allapot.txt");
            if (!f.isFile()) {
                return a;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String sor;
                while ((sor = br.readLine()) != null) {
                    int i = sor.indexOf('=');
                    if (i <= 0) {
                        continue;
                    }
                    String k = sor.substring(0, i).trim();
                    // kihagy is read as text before the numeric parse, because it need not be a
                    // number.
                    if (k.equals("kihagy")) {
                        a.kihagy = sor.substring(i + 1).trim();
                        continue;
                    }
                    long v = Long.parseLong(sor.substring(i + 1).trim());
                    switch (k) {
                        case "aktiv":
                            // Values are parsed as long and narrowed to int for the version and
                            // counter fields.
                            a.aktiv = (int) v;
                            break;
                        case "rossz":
                            a.rossz = (int) v;
                            break;
                        case "apk_ido":
                            a.apkIdo = v;
                            break;
                        case "probak":
                            a.probak = (int) v;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                naplo("allapot.txt olvasasi hiba: " + e);
                return new Allapot();
            }
            return a;
        }

        void ment(File gyoker) {
            gyoker.mkdirs();
            File ideiglenes = new File(gyoker, "allapot.txt.uj");
            // The full state goes to allapot.txt.uj and is synced; allapot.txt is replaced only
            // afterwards by the rename. On a write error the old file stays in place.
            try (FileOutputStream ki = new FileOutputStream(ideiglenes)) {
                ki.write(("aktiv=" + aktiv + "\napk_ido=" + apkIdo + "\nprobak=" + probak
                        + "\nrossz=" + rossz + "\nkihagy=" + kihagy + "\n").getBytes(StandardCharsets.UTF_8));
                ki.getFD().sync();
            } catch (IOException e) {
                naplo("allapot.txt irasi hiba: " + e);
                return;
            }
            // A failed rename is only logged; callers are not told.
            if (!ideiglenes.renameTo(new File(gyoker, "allapot.txt"))) {
                naplo("allapot.txt csere nem sikerult");
            }
        }
    }
}
