/*
 * Shows a splash screen while it keeps the app's engine and game files current, then hands off to
 * the game activity. onCreate may ask once for notification permission and then starts ellenoriz
 * on a worker thread. ellenoriz compares a signed apk.txt with the local version and either
 * updates the engine from a downloaded APK, offers a full install through PackageInstaller, or
 * goes straight to kliens. kliens checks the game files against the server list and downloads the
 * missing ones. Each path ends in jatekIndit, which waits while the permission question is open
 * and starts the game only once.
 */
package hu.pridera.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Induláskori frissítő: megnézi, van-e újabb APK a weben, ellenőrzi és
 * szükség esetén letölti a játékfájlokat, aztán elindítja a játékot.
 * Ha a telepítőt is cserélni kell, az APK-t az Android csomagtelepítőjének
 * (PackageInstaller) adja át.
 */
public class PrideraLauncher extends Activity {

    /**
     * Used as the log tag and as the name of every worker thread started by szal.
     */
    static final String TAG = "PrideraFrissito";

    /** A legutóbb létrehozott, még élő példány. */
    static volatile PrideraLauncher sAktiv;

    /**
     * Stays null on the path where onCreate starts the game at once, so allapot checks it before
     * drawing.
     */
    private SplashView mView;
    /**
     * Set only once, under the instance lock in jatekIndit, so later start requests from other
     * threads do nothing.
     */
    private volatile boolean mJatekIndul;
    /** Az az APK, amelynek telepítése a Beállításokban adott engedélyre vár. */
    private PrideraFrissites.ApkInfo mVarEngedelyre;
    /**
     * Az értesítési engedély kérdése nyitva van: addig a játék nem indulhat,
     * a frissítés-ellenőrzés viszont mehet tovább.
     */
    private boolean mErtesitesKerdes;
    /**
     * Records a start request that came in while the permission question was open; ertesitesKesz
     * reads and clears it under the same lock.
     */
    private boolean mJatekVar;
    /** Letöltési sebességmérés: az utolsó mérés ideje (nanoTime) és bájtszáma, a simított bájt/mp. */
    private long mMeresIdo, mMeresBajt;
    /**
     * Written by the download progress callback on the worker thread; zero means no speed has been
     * measured yet.
     */
    private volatile double mSebesseg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the update helper's log messages to logcat under this class's tag.
        PrideraFrissites.sNaplo = uzenet -> Log.i(TAG, uzenet);
        // Set before the early return, so the shortcut path also registers itself; onDestroy
        // clears it only if it still points to this instance.
        sAktiv = this;
        // Ha a motor már be van töltve, nincs mit ellenőrizni: indul a játék.
        if (PrideraActivity.motorBetoltve()) {
            // No permission question has been opened yet, so this goes straight to the game
            // activity and finishes the launcher.
            jatekIndit();
            return;
        }
        // Keeps the screen on during long checks and downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A kijelzővágás mellett is a teljes képernyőt használjuk.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // This must run before ertesitesEngedely, because that method posts its timeout on mView.
        setContentView(mView = new SplashView(this));
        teljesKepernyo();

        // The permission flag is raised here, before the worker thread starts, so a check that
        // finishes early cannot start the game while the question is still on screen.
        ertesitesEngedely();
        ellenorzesIndit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        teljesKepernyo();
        // A Beállításokból visszatérve újra megpróbáljuk a telepítést.
        if (mVarEngedelyre != null) {
            // The field is cleared before the retry so a later onResume does not repeat it;
            // apkTelepites sets it again if permission is still missing.
            PrideraFrissites.ApkInfo var = mVarEngedelyre;
            mVarEngedelyre = null;
            apkTelepites(var);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may have replaced the static reference already, so it is cleared only
        // if it still points here.
        if (sAktiv == this) sAktiv = null;
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) teljesKepernyo();
    }

    private void teljesKepernyo() {
        // Immersive sticky mode. This is reapplied on create, on resume and when focus returns,
        // because the system can show the bars again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Android 13-tól az értesítésekhez engedély kell. Csak egyszer kérjük,
     * a későbbi indításoknál már nem.
     */
    private void ertesitesEngedely() {
        // Below Android 13 no runtime permission exists, so nothing blocks the game start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences s = getSharedPreferences("pridera", MODE_PRIVATE);
        if (s.getBoolean("ertesites_kerdezve", false)) return;
        // The asked flag is stored before the request, so even if the process ends while the
        // dialog is open, the question is not asked again.
        s.edit().putBoolean("ertesites_kerdezve", true).apply();
        // Locked because jatekIndit reads this flag from worker threads.
        synchronized (this) { mErtesitesKerdes = true; }
        try {
            requestPermissions(
                    new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 7301);
        } catch (Throwable t) {
            // Ha a kérés nem indul el, válasz sem jön: megyünk tovább.
            Log.w(TAG, "ertesites engedely: " + t);
            ertesitesKesz();
            return;
        }
        // Ha a válasz nem érkezik meg, akkor sem ragadunk itt.
        mView.postDelayed(this::ertesitesKesz, 30000);
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] engedelyek, int[] eredmeny) {
        super.onRequestPermissionsResult(kod, engedelyek, eredmeny);
        // Only the result of this request code ends the wait.
        if (kod == 7301) ertesitesKesz();
    }

    private void ertesitesKesz() {
        boolean var;
        // The pending start is taken and cleared in the same lock as the flag, so it is acted on
        // once; jatekIndit runs outside the lock to avoid nesting.
        synchronized (this) {
            mErtesitesKerdes = false;
            var = mJatekVar;
            mJatekVar = false;
        }
        if (var) jatekIndit();
    }

    /** A játék csak az engedélykérdés lezárulta után indulhat, és csak egyszer. */
    private void jatekIndit() {
        synchronized (this) {
            // Example: the file check ends while the permission dialog is open, so mJatekVar
            // becomes true; the user's answer then calls ertesitesKesz, which calls jatekIndit
            // again with the flag cleared.
            if (mErtesitesKerdes) {
                mJatekVar = true;
                return;
            }
            if (mJatekIndul) return;
            mJatekIndul = true;
        }
        // The intent is started on the UI thread because callers are often workers.
        // finishAndRemoveTask removes the launcher from recents, and each
        // overridePendingTransition call turns off one animation, for the start and for the
        // finish.
        runOnUiThread(() -> {
            startActivity(new Intent(this, PrideraActivity.class));
            overridePendingTransition(0, 0);
            finishAndRemoveTask();
            overridePendingTransition(0, 0);
        });
    }

    private void allapot(final String szoveg, final float haladas) {
        // The version without a third argument clears the lower line.
        allapot(szoveg, haladas, "");
    }

    private void allapot(final String szoveg, final float haladas, final String alsor) {
        // A negative progress hides the bar, because onDraw draws it only for values of 0 or more.
        // The update is posted to the UI thread, since workers call this.
        runOnUiThread(() -> {
            if (mView != null) mView.allit(szoveg, haladas, alsor);
        });
    }

    private PackageInfo csomag() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    static int kod(PackageInfo p) {
        // From Android P the long version code is cut to int; older devices use the versionCode
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) p.getLongVersionCode() : p.versionCode;
    }

    private boolean vanHalozat() {
        // Returns true when there is no ConnectivityManager or a lookup fails, so only a definite
        // lack of an active network skips the online check.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.Network n = cm == null ? null : cm.getActiveNetwork();
            return cm == null || n != null;
        } catch (Exception e) { return true; }
    }

    /** Forgalomkorlátos (mobil) hálózaton vagyunk-e. */
    private boolean mobilnet() {
        // Any error counts as not metered, so the mobile data question is simply not asked.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) { return false; }
    }

    private void szal(final Runnable feladat) {
        // Each task gets a new, unpooled thread.
        new Thread(feladat, TAG).start();
    }

    private AlertDialog.Builder ablak() {
        // Dialogs cannot be cancelled, so the flow always goes on through one of the buttons.
        return new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setCancelable(false);
    }

    /** Kétgombos kérdés, mindig fő szálon. Bal gomb nélkül a "Kilépés" zárja be az appot. */
    private void kerdes(final String cim, final String szoveg, final String jobb,
                        final Runnable jobbra, final String bal, final Runnable balra) {
        runOnUiThread(() -> {
            // A finishing activity cannot show a dialog; the request is dropped.
            if (isFinishing()) return;
            // Clears the status text and hides the bar behind the dialog.
            allapot("", -1f);
            ablak()
                    .setTitle(cim)
                    .setMessage(szoveg)
                    .setPositiveButton(jobb, (d, w) -> jobbra.run())
                    .setNegativeButton(bal == null ? "Kilépés" : bal, (d, w) -> {
                        // With no left action, the button shuts the app.
                        if (balra != null) balra.run();
                        else finishAndRemoveTask();
                    })
                    .show();
        });
    }

    /** Megabájt tizedesvesszővel, egy tizedesre. */
    static String mb(long bajt) {
        // The Hungarian locale gives a decimal comma: 5767168 bytes becomes "5,5".
        return String.format(new Locale("hu"), "%.1f", bajt / 1048576d);
    }

    /** Bájt-méret emberi alakban: GB felett GB-ban, alatta MB-ban. */
    static String meret(long bajt) {
        // The limit is 1 GiB (1L << 30). For example, 1610612736 bytes becomes "1,50 GB"; anything
        // smaller goes through mb with " MB" added.
        if (bajt >= (1L << 30))
            return String.format(new Locale("hu"), "%.2f GB",
                    bajt / (double) (1L << 30));
        return mb(bajt) + " MB";
    }

    // ------------------------------------------------------------------
    // Frissítés-ellenőrzés, APK-letöltés, motorfrissítés.
    // ------------------------------------------------------------------

    private void ellenorzesIndit() {
        allapot("Frissítés keresése…", -1f);
        // The check uses the network, so it runs on a worker thread.
        szal(this::ellenoriz);
    }

    private void ellenoriz() {
        Map<String, String> motor;
        int helyi;
        long apkIdo;
        PrideraFrissites.ApkInfo apk;
        // The root data folder that holds the engine version, the rejected version and the skipped
        // hashes.
        File gyoker = PrideraFrissites.gyoker(getFilesDir());
        try {
            PackageInfo p = csomag();
            apkIdo = p.lastUpdateTime;
            // The motor.txt bundled in the installed APK supplies the "burok" key, which decides
            // between an engine swap and a full install.
            try (InputStream in = getAssets().open("motor.txt")) {
                motor = PrideraFrissites.motorTxt(in);
            }
            // The local engine version is worked out from the root folder, the app's version code
            // and its install time.
            helyi = PrideraFrissites.helyiVerzio(gyoker, kod(p), apkIdo);

            // Hálózat nélkül, vagy ha a weben nincs APK, a helyi motor indul.
            if (!vanHalozat()) {
                Log.i(TAG, "nincs halozat, a v" + helyi + " motor indul");
                kliens();
                return;
            }
            // A null result means no apk.txt is on the web, and the game runs with the local
            // engine.
            String txt = PrideraFrissites.szoveg(PrideraFrissites.ALAP_URL + "apk.txt");
            if (txt == null) {
                Log.i(TAG, "a weben nincs APK (apk.txt)");
                kliens();
                return;
            }
            String[] reszek = PrideraFrissites.szetszed(txt);
            // reszek[0] is the signed text and reszek[1] its signature; a mismatch throws, and
            // that lands in the same fallback as any other error.
            if (!PrideraFrissites.alairasJo(reszek[0], reszek[1]))
                throw new Exception("az apk.txt alairasa nem stimmel");
            apk = PrideraFrissites.apkInfo(reszek[0]);
        } catch (Exception e) {
            Log.w(TAG, "motor ellenorzes kimaradt: " + e);
            kliens();
            return;
        }

        Log.i(TAG, "helyi motor: v" + helyi + ", weben: v" + apk.verzio + " (" + apk.nev + ")");
        // The update is skipped when the web version is not newer, equals the recorded rejected
        // version, or has a hash already marked as skipped.
        if (apk.verzio <= helyi || apk.verzio == PrideraFrissites.rosszVerzio(gyoker)
                || PrideraFrissites.kihagyott(gyoker, apk.sha)) {
            kliens();
            return;
        }
        // A matching burok means the engine can be replaced from inside the APK without installing
        // it; otherwise the system installer must replace the app.
        if (apk.burok.equals(motor.get("burok"))) {
            motorFrissit(apk, gyoker, motor, apkIdo);
        } else {
            // Más burok: az új APK-t a telepítőnek kell feltennie.
            Log.i(TAG, "a frissiteshez telepiteni kell az APK-t ("
                    + "burok: " + motor.get("burok")
                    + " -> " + apk.burok + ")");
            // The buttons run on the UI thread. "Later" therefore moves the file check to a new
            // thread.
            kerdes("Nagyobb frissítés",
                    "Az Pridera " + apk.nev + " verziójához a telepítőt is cserélni kell ("
                            + mb(apk.meret) + " MB).",
                    "Telepítés", () -> apkTelepites(apk),
                    "Később", this::kliensSzalon);
        }
    }

    /** A friss APK letöltése (SHA-ellenőrzéssel) a gyorsítótárba. */
    private File apkLetolt(PrideraFrissites.ApkInfo apk, String cim) throws Exception {
        // The temp file has a fixed name and is deleted first, so the download always starts from
        // an empty file.
        File reszfajl = new File(getCacheDir(), "pridera-uj.apk");
        PrideraFrissites.torol(reszfajl);
        long[] kesz = new long[1];
        // The first 16 characters of the expected hash go in the query, so each build gets its own
        // URL. Progress is k/o, and 1 when the total is unknown.
        PrideraFrissites.letolt(PrideraFrissites.ALAP_URL + "Pridera.apk?h=" + apk.sha.substring(0, 16),
                reszfajl, apk.sha, apk.meret, kesz, apk.meret,
                (k, o) -> allapot(cim + " " + mb(k) + " / " + mb(o) + " MB",
                        o > 0 ? (float) k / o : 1f));
        // Csak a saját kulcsunkkal aláírt APK-t fogadjuk el.
        if (!ugyanazAKulcs(reszfajl)) {
            PrideraFrissites.torol(reszfajl);
            throw new Exception("az APK nem a mi kulcsunkkal van aláírva");
        }
        return reszfajl;
    }

    /** Ugyanazzal a kulccsal van-e aláírva a letöltött fájl, amivel a telefonon van a játék. */
    private boolean ugyanazAKulcs(File apk) {
        try {
            PackageManager pm = getPackageManager();
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            // Reads the signer data from the downloaded archive without installing it.
            PackageInfo uj = pm.getPackageArchiveInfo(apk.getPath(), flag);
            PackageInfo mostani = pm.getPackageInfo(getPackageName(), flag);
            // An archive that cannot be read, or that has another package name, is rejected.
            if (uj == null || !getPackageName().equals(uj.packageName)) return false;
            Signature[] a = alairok(uj), b = alairok(mostani);
            // Equal counts are required as well as equal sets, because a set hides repeated
            // signers.
            if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
            // Az aláírók halmazának pontosan egyeznie kell (a sorrend nem számít).
            Set<String> az = new HashSet<>(), bz = new HashSet<>();
            for (Signature s : a) az.add(s.toCharsString());
            for (Signature s : b) bz.add(s.toCharsString());
            return az.equals(bz);
        } catch (Exception e) {
            Log.w(TAG, "alairas ellenorzes: " + e);
            return false;
        }
    }

    private static Signature[] alairok(PackageInfo p) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return p.signingInfo == null ? null : p.signingInfo.getApkContentsSigners();
        return p.signatures;
    }

    private void motorFrissit(PrideraFrissites.ApkInfo apk, File gyoker, Map<String, String> motor, long apkIdo) {
        try {
            allapot("Frissítés letöltése…", 0f);
            File reszfajl = apkLetolt(apk, "Frissítés letöltése…");

            // A letöltött APK saját motor.txt-je dönti el, tényleg újabb-e.
            Map<String, String> apkMotor = PrideraFrissites.apkMotorTxt(reszfajl);
            // A missing or non-numeric verzio key throws, which leads to the retry dialog.
            int ujVerzio = Integer.parseInt(apkMotor.get("verzio"));
            // The version inside the downloaded APK is checked again against the local version, so
            // the number in apk.txt alone does not force an update.
            if (ujVerzio <= PrideraFrissites.helyiVerzio(gyoker, kod(csomag()), apkIdo)) {
                // Nem újabb: megjegyezzük, hogy legközelebb ne töltsük le újra.
                Log.w(TAG, "a feltoltott APK (v" + ujVerzio + ") nem ujabb, kihagyom");
                PrideraFrissites.kihagy(gyoker, apk.sha);
            } else if (!motor.get("burok").equals(apkMotor.get("burok"))) {
                Log.w(TAG, "az APK burka mas, mint az apk.txt-ben");
                PrideraFrissites.kihagy(gyoker, apk.sha);
            } else {
                allapot("Frissítés telepítése…", 1f);
                // Only this branch replaces the engine files from the downloaded APK.
                PrideraFrissites.apkbolFrissit(reszfajl, gyoker, motor, apkIdo);
            }
            // The temp APK is deleted in all three branches, then the file check goes on in the
            // same thread.
            PrideraFrissites.torol(reszfajl);
            kliens();
        } catch (Exception e) {
            Log.e(TAG, "motor frissites hiba: " + e);
            kerdes("Pridera frissítés", "A frissítés nem sikerült.\n" + e.getMessage(),
                    "Újra", () -> szal(() -> motorFrissit(apk, gyoker, motor, apkIdo)),
                    "Játék így", this::kliensSzalon);
        }
    }

    // ------------------------------------------------------------------
    // Játékfájlok ellenőrzése és letöltése a szerverről.
    // ------------------------------------------------------------------

    private File kliensMappa() { return new File(getFilesDir(), "client"); }

    /**
     * Dialog buttons run on the UI thread; this puts the file check on a worker thread.
     */
    private void kliensSzalon() { szal(this::kliens); }

    private void kliens() {
        // When a .pcstamp file is in this folder, the server check and the download are skipped
        // and the game starts at once.
        File mappa = kliensMappa();
        // The cache file is passed to hianyzik and letoltMind.
        File cache = new File(getFilesDir(), "kliens_cache.txt");
        // The completion record: keszMent writes it, and kesz checks it to decide whether the game
        // can start offline.
        File kesz = new File(getFilesDir(), "kliens_kesz.txt");

        // A .pcstamp jelzi, hogy a klienst PC-ről töltötték fel: ilyenkor nincs letöltés.
        if (new File(mappa, ".pcstamp").isFile()) {
            Log.i(TAG, "a klienst a PC-rol kuldtek fel (.pcstamp): nincs letoltes");
            jatekIndit();
            return;
        }

        allapot("Játékfájlok ellenőrzése…", -1f);
        LinkedHashMap<String, PrideraKliens.Cel> celok = new LinkedHashMap<>();
        try {
            // Csak a VPS kliens.txt-jét fogadjuk el forrásnak.
            String lista = PrideraFrissites.szoveg(PrideraKliens.VPS_URL + "kliens.txt");
            if (lista == null) {
                Log.w(TAG, "a VPS-en nincs kliens.txt");
                // With no server list, the game still starts if kesz reports the files complete;
                // otherwise the user can only retry or quit.
                if (PrideraKliens.kesz(mappa, kesz)) jatekIndit();
                else kerdes("Pridera",
                        "A játék fájljai még nem érhetők el a szerveren. Próbáld később.",
                        "Újra", this::kliensSzalon, null, null);
                return;
            }
            // alapLista fills celok, in list order, with the files named in the server list and
            // returns the list version.
            Log.i(TAG, "kliens lista: v" + PrideraKliens.alapLista(lista, PrideraKliens.VPS_URL, celok)
                    + ", " + celok.size() + " fajl (csak a VPS-rol)");
        } catch (Exception e) {
            Log.w(TAG, "kliens lista: " + e);
            if (PrideraKliens.kesz(mappa, kesz)) jatekIndit();
            else kerdes("Pridera",
                    "Az első indításhoz internet kell (a játék fájljait le kell tölteni).\n\n"
                            + e.getMessage(),
                    "Újra", this::kliensSzalon, null, null);
            return;
        }

        List<PrideraKliens.Cel> hianyzo;
        try {
            // Progress here counts checked items (i of o), not bytes.
            hianyzo = PrideraKliens.hianyzik(mappa, celok.values(), cache,
                    (i, o) -> allapot("Játékfájlok ellenőrzése…", o > 0 ? (float) i / o : 0f));
        } catch (Exception e) {
            kerdes("Pridera", "A játék fájljait nem tudom ellenőrizni.\n" + e.getMessage(),
                    "Újra", this::kliensSzalon, null, null);
            return;
        }

        if (hianyzo.isEmpty()) {
            // The completion record lists all targets, then mappak prepares the folders before the
            // game starts.
            PrideraKliens.keszMent(kesz, celok.values());
            PrideraKliens.mappak(mappa);
            jatekIndit();
            return;
        }

        long meret = 0;
        for (PrideraKliens.Cel c : hianyzo) meret += c.meret;
        // A letöltendő méreten felül 300 MB tartalék szabad helyet is megkövetelünk.
        long szabad = getFilesDir().getUsableSpace();
        // 314572800 bytes is the 300 MB reserve. Example: 2 GB missing means 2 GB plus 300 MB must
        // be free.
        if (meret + 314572800L > szabad) {
            kerdes("Kevés a hely",
                    "A játék fájljaihoz " + meret(meret + 314572800L)
                            + " szabad hely kell, a telefonon most " + meret(szabad)
                            + " van.\n\nTörölj valamit (pl. régi videókat), azután Újra.",
                    "Újra", this::kliensSzalon, null, null);
            return;
        }

        final long vegleges = meret;
        // This may run from a dialog button on the UI thread, so the download always gets its own
        // thread.
        Runnable letolt = () -> szal(() -> kliensLetolt(hianyzo, celok, vegleges));
        // 50 MB feletti letöltés előtt mobilneten rákérdezünk.
        if (vegleges > PrideraKliens.MOBILNET_KERDES && mobilnet()) {
            kerdes("Mobilnet",
                    "Le kell tölteni " + meret(vegleges) + " adatot, és most mobilneten vagy.\n"
                            + "Wi-Fin olcsóbb és gyorsabb. Folytatod így?",
                    "Letöltés", letolt, null, null);
            return;
        }
        letolt.run();
    }

    private void kliensLetolt(List<PrideraKliens.Cel> hianyzo,
                              Map<String, PrideraKliens.Cel> alap, long osszes) {
        File mappa = kliensMappa();
        File cache = new File(getFilesDir(), "kliens_cache.txt");

        Log.i(TAG, "kliens letoltes: " + hianyzo.size() + " fajl, " + osszes + " bajt");
        // Sebességmérés a hátralévő idő becsléséhez.
        this.mMeresIdo = 0;
        this.mSebesseg = 0;
        allapot("Játékfájlok letöltése…", 0f,
                "Ne lépj ki, amíg tölt. Ha mégis, legközelebb onnan folytatja.");
        try {
            PrideraKliens.letoltMind(mappa, hianyzo, cache, (i, o) -> {
                // The callback runs on the download thread; the measurement fields are changed
                // under the instance lock.
                long most = System.nanoTime();
                synchronized (this) {
                    if (mMeresIdo == 0) {
                        mMeresIdo = most;
                        mMeresBajt = i;
                    } else if (most - mMeresIdo > 1_000_000_000L) {
                        // Másodpercenként frissített, simított sebesség (bájt/mp).
                        double s = (i - mMeresBajt) / ((most - mMeresIdo) / 1e9);
                        // Smoothing keeps 70% of the old value. Example: old 2 MB/s and a new
                        // sample of 4 MB/s give 0.3·4 + 0.7·2 = 2.6 MB/s.
                        mSebesseg = mSebesseg == 0 ? s : 0.3 * s + 0.7 * mSebesseg;
                        mMeresIdo = most;
                        mMeresBajt = i;
                    }
                }
                String alsor = "Ne lépj ki, amíg tölt. Ha mégis, legközelebb onnan folytatja.";
                if (mSebesseg > 0) {
                    // Remaining bytes divided by the speed give seconds. From 90 seconds up it
                    // switches to whole minutes, so 150 s shows as 2 perc.
                    long hatra = (long) ((o - i) / mSebesseg);
                    String egyseg;
                    if (hatra >= 90) {
                        egyseg = " perc";
                        hatra /= 60;
                    } else {
                        egyseg = " mp";
                    }
                    alsor = mb((long) mSebesseg) + " MB/s · még kb. " + hatra + egyseg
                            + " · Ne lépj ki, amíg tölt.";
                }
                allapot("Játékfájlok letöltése… " + meret(i) + " / " + meret(o),
                        o > 0 ? (float) i / o : 1f, alsor);
            }, new AtomicBoolean());
            // The record is written from all targets in the list, not only the ones just
            // downloaded.
            PrideraKliens.keszMent(new File(getFilesDir(), "kliens_kesz.txt"), alap.values());
            PrideraKliens.mappak(mappa);
            allapot("Kész, indul a játék…", 1f);
            jatekIndit();
        } catch (Exception e) {
            Log.e(TAG, "kliens letoltes hiba: " + e);
            // The message says Retry continues where it stopped, because the missing files are
            // checked again through kliens.
            kerdes("Pridera",
                    "A letöltés megszakadt.\n" + e.getMessage() + "\n\nAz Újra onnan folytatja, ahol abbamaradt.",
                    "Újra", this::kliensSzalon, null, null);
        }
    }

    // ------------------------------------------------------------------
    // Az APK átadása a rendszer telepítőjének.
    // ------------------------------------------------------------------

    private void apkTelepites(PrideraFrissites.ApkInfo apk) {
        PackageManager pm = getPackageManager();
        // Installs from outside the store need the user's per-app permission.
        if (!pm.canRequestPackageInstalls()) {
            // Ismeretlen forrásból telepíteni csak a felhasználó engedélyével lehet:
            // a Beállításokba küldjük, visszatérve (onResume) újra próbáljuk.
            kerdes("Engedély kell",
                    "Az Android egyszer engedélyt kér a telepítéshez.\n\n"
                            + "A következő képernyőn kapcsold be: „Engedélyezés ebből a forrásból”, "
                            + "aztán lépj vissza.",
                    "Beállítások", () -> {
                        // Stored before the settings screen opens, so onResume retries the install
                        // on return; cleared again if the screen cannot open.
                        mVarEngedelyre = apk;
                        try {
                            startActivity(new Intent(
                                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            mVarEngedelyre = null;
                            kerdes("Pridera", "A beállítások nem nyílnak meg: " + e.getMessage(),
                                    "Újra", () -> apkTelepites(apk), "Később", this::kliensSzalon);
                        }
                    },
                    "Később", this::kliensSzalon);
            return;
        }
        // Shown before the worker starts, so the screen changes at once.
        allapot("Telepítő letöltése…", 0f);
        szal(() -> {
            try {
                File reszfajl = apkLetolt(apk, "Telepítő letöltése…");
                allapot("Telepítés…", 1f);
                // Hands the verified file to the system installer; the result comes back through
                // the receiver.
                munkamenet(reszfajl);
            } catch (Exception e) {
                Log.e(TAG, "APK frissites hiba: " + e);
                kerdes("Pridera", "A telepítő letöltése nem sikerült.\n" + e.getMessage(),
                        "Újra", () -> apkTelepites(apk), "Később", this::kliensSzalon);
            }
        });
    }

    private void munkamenet(File apk) throws Exception {
        PackageInstaller ins = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameterek =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is tied to this app's own package name.
        parameterek.setAppPackageName(getPackageName());
        parameterek.setSize(apk.length());
        // From Android S, the session asks to install without a prompt; if the system still needs
        // the user, the result is STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            parameterek.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = ins.createSession(parameterek);
        // The session is closed when the block ends, after commit.
        try (PackageInstaller.Session munka = ins.openSession(id)) {
            try (InputStream be = new FileInputStream(apk);
                 OutputStream ki = munka.openWrite("pridera.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                // Copies the file into the session in 64 KiB blocks.
                for (int n; (n = be.read(b)) > 0; ) ki.write(b, 0, n);
                // Forces the written data to storage before commit.
                munka.fsync(ki);
            }
            // Az eredményt a saját vevőnk kapja meg explicit intenttel.
            Intent vevo = new Intent(this, PrideraTelepitoVevo.class)
                    .setAction("hu.pridera.mobile.TELEPITES");
            int jelzok = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android S the PendingIntent must be mutable, so the installer can add its
            // status extras; the session id is the request code, so each session has its own
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) jelzok |= PendingIntent.FLAG_MUTABLE;
            munka.commit(PendingIntent.getBroadcast(this, id, vevo, jelzok).getIntentSender());
        } catch (Exception e) {
            // On failure the session is abandoned, and the error goes up to apkTelepites, which
            // offers a retry.
            try { ins.abandonSession(id); } catch (Exception ignored) {}
            throw e;
        }
        Log.i(TAG, "APK atadva a telepitonek (munkamenet " + id + ")");
    }

    /** A telepítő munkamenetének eredménye. */
    void telepitesEredmeny(int allapot, String uzenet, Intent jovahagyas) {
        // The system returns a confirmation intent that must be started for the install to go on.
        if (allapot == PackageInstaller.STATUS_PENDING_USER_ACTION && jovahagyas != null) {
            // A felhasználónak jóvá kell hagynia a telepítést.
            allapot("Erősítsd meg a telepítést…", 1f);
            try {
                startActivity(jovahagyas);
            } catch (Exception e) {
                kerdes("Pridera", "A telepítő nem indul: " + e.getMessage(),
                        "Újra", this::ellenorzesIndit, "Később", this::kliensSzalon);
            }
            return;
        }
        if (allapot == PackageInstaller.STATUS_SUCCESS) {
            // The installed app does not start itself; the message asks the user to start it.
            allapot("Telepítve, indítsd újra a játékot.", 1f);
            return;
        }
        // A cancelled install runs the whole update check again, which can offer the install
        // again.
        if (allapot == PackageInstaller.STATUS_FAILURE_ABORTED) {
            ellenorzesIndit();
            return;
        }
        // Other statuses show the installer's message, if any, with a retry of the full check.
        kerdes("Pridera",
                "A telepítés nem sikerült."
                        + (uzenet != null ? "\n" + uzenet : ""),
                "Újra", this::ellenorzesIndit, "Később", this::kliensSzalon);
    }

    /** Az induló képernyő: háttér, logó, haladásjelző és állapotszöveg. */
    private static final class SplashView extends View {
        /**
         * Shared by all shapes in onDraw; its shader and transfer mode are reset after each use.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap mLogo;
        private String mSzoveg = "";
        private String mAlsor = "";
        /**
         * A negative value means no progress bar.
         */
        private float mHaladas = -1f;

        SplashView(Context ctx) {
            super(ctx);
            mText.setColor(Color.argb(170, 220, 230, 255));
            mText.setTextAlign(Paint.Align.CENTER);
            mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    12f, ctx.getResources().getDisplayMetrics()));
            try (InputStream in = ctx.getAssets().open("splash_logo.rgba")) {
                ByteArrayOutputStream ki = new ByteArrayOutputStream();
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0; ) ki.write(b, 0, n);
                byte[] rgba = ki.toByteArray();
                // The asset holds raw RGBA data for a square image. Example: 262144 bytes are
                // 65536 pixels, which is 256×256.
                int meret = (int) Math.round(Math.sqrt(rgba.length / 4.0));
                // Data that is not an exact square of four-byte pixels is ignored, and mLogo stays
                // null.
                if (meret > 0 && meret * meret * 4 == rgba.length) {
                    // A színeket előszorozzuk az alfával, ahogy a Bitmap várja.
                    for (int i = 0; i < rgba.length; i += 4) {
                        int a = rgba[i + 3] & 0xFF;
                        if (a == 255) continue;
                        // Example: red 200 with alpha 128 becomes 200·128/255 = 100.
                        rgba[i] = (byte) ((rgba[i] & 0xFF) * a / 255);
                        rgba[i + 1] = (byte) ((rgba[i + 1] & 0xFF) * a / 255);
                        rgba[i + 2] = (byte) ((rgba[i + 2] & 0xFF) * a / 255);
                    }
                    mLogo = Bitmap.createBitmap(meret, meret, Bitmap.Config.ARGB_8888);
                    // The bytes are copied in RGBA order into an ARGB_8888 bitmap.
                    mLogo.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
                }
            } catch (Exception e) {
                Log.w(TAG, "splash logo: " + e);
            }
        }

        void allit(String szoveg, float haladas, String alsor) {
            // Null text counts as empty, so onDraw can call isEmpty on it.
            mSzoveg = szoveg == null ? "" : szoveg;
            mAlsor = alsor == null ? "" : alsor;
            mHaladas = haladas;
            invalidate();
        }

        private static int col(float r, float g, float b, float a) {
            // Turns 0–1 channel values into a packed colour.
            return Color.argb(Math.round(a * 255), Math.round(r * 255),
                    Math.round(g * 255), Math.round(b * 255));
        }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            mPaint.setXfermode(null);
            // A dark vertical gradient fills the whole view first.
            mPaint.setShader(new LinearGradient(0, 0, 0, h,
                    col(0.030f, 0.045f, 0.085f, 1f), col(0.004f, 0.006f, 0.014f, 1f),
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, mPaint);
            // The glow and logo are centred at 43% of the height.
            float cx = w * 0.5f, cy = h * 0.43f;
            mPaint.setShader(new RadialGradient(cx, cy, h * 0.62f,
                    col(0.10f, 0.26f, 0.62f, 0.32f), col(0.04f, 0.10f, 0.30f, 0f),
                    Shader.TileMode.CLAMP));
            // A soft radial glow, fading to transparent at its edge.
            c.drawCircle(cx, cy, h * 0.62f, mPaint);
            mPaint.setShader(null);
            if (mLogo != null) {
                // A logó additív keveréssel kerül a háttérre.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                float meret = h * 0.60f;
                c.drawBitmap(mLogo, null,
                        new RectF(cx - meret / 2, cy - meret / 2, cx + meret / 2, cy + meret / 2), mPaint);
                mPaint.setXfermode(null);
            }
            // The bar is 34% of the width and sits at 83% of the height; its thickness is 0.85% of
            // the height but at least 5 px.
            float s = w * 0.34f, vast = Math.max(h * 0.0085f, 5f), y = h * 0.83f;
            if (mHaladas >= 0f) {
                mPaint.setColor(col(1f, 1f, 1f, 0.10f));
                c.drawRoundRect(new RectF(cx - s / 2, y - vast / 2, cx + s / 2, y + vast / 2),
                        vast / 2, vast / 2, mPaint);
                // Progress over 1 is capped, and the fill is never shorter than its thickness, so
                // zero progress still shows a dot.
                float hossz = Math.max(s * Math.min(mHaladas, 1f), vast);
                mPaint.setShader(new LinearGradient(cx - s / 2, 0, cx - s / 2 + hossz, 0,
                        col(0.16f, 0.42f, 0.95f, 1f), col(0.72f, 0.89f, 1f, 1f),
                        Shader.TileMode.CLAMP));
                c.drawRoundRect(new RectF(cx - s / 2, y - vast / 2, cx - s / 2 + hossz, y + vast / 2),
                        vast / 2, vast / 2, mPaint);
                mPaint.setShader(null);
            }
            if (!mSzoveg.isEmpty())
                c.drawText(mSzoveg, cx, y + vast + mText.getTextSize() * 1.8f, mText);
            if (!mAlsor.isEmpty()) {
                int a = mText.getAlpha();
                // The lower line uses half of the current alpha, and the alpha is restored after
                // drawing.
                mText.setAlpha(a / 2);
                c.drawText(mAlsor, cx, y + vast + mText.getTextSize() * 3.3f, mText);
                mText.setAlpha(a);
            }
        }
    }
}
