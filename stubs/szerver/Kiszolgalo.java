/*
 * Helyettesito a frissito szerver es a VPS helyett: mindketto egyszeru statikus fajlszerver,
 * amely itt nem erheto el. Egy mappat szolgal ki a 127.0.0.1-en: GET eseten a fajlt adja (200),
 * "Range: bytes=N-" eseten a maradekat (206), hianyzo fajlra 404, a vegen tuli kezdetre 416.
 * Az alairas nelkuli apk.txt-t es kliens.txt-t alairva adja: a torzs utan "alairas=" sor, a
 * torzs UTF-8 bajtjainak SHA256withECDSA alairasa egy indulaskor keszult P-256 kulccsal, amelynek
 * publikus felet a kulcs() adja az appnak.
 */
package szerver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

public final class Kiszolgalo {
    private final File mMappa;
    private final KeyPair mKulcs;
    private final HttpServer mSzerver;

    public Kiszolgalo(File mappa) throws Exception {
        mMappa = mappa;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        mKulcs = g.generateKeyPair();
        mSzerver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mSzerver.createContext("/", this::kiszolgal);
        mSzerver.start();
    }

    /** A kiszolgalt mappa cime, "/"-re vegzodik. */
    public String url() {
        return "http://127.0.0.1:" + mSzerver.getAddress().getPort() + "/";
    }

    /** A publikus kulcs: X.509 SubjectPublicKeyInfo, base64. */
    public String kulcs() {
        return Base64.getEncoder().encodeToString(mKulcs.getPublic().getEncoded());
    }

    public void leallit() {
        mSzerver.stop(0);
    }

    private void kiszolgal(HttpExchange h) throws IOException {
        try (h) {
            // A getPath() mar dekodolja a %-jeleket; a lekerdezes nem szamit.
            File f = new File(mMappa, h.getRequestURI().getPath());
            if (!f.isFile()) {
                h.sendResponseHeaders(404, -1);
                return;
            }
            byte[] adat = Files.readAllBytes(f.toPath());
            String szoveg = new String(adat, StandardCharsets.UTF_8);
            if ((f.getName().equals("apk.txt") || f.getName().equals("kliens.txt"))
                    && !("\n" + szoveg).contains("\nalairas=")) {
                adat = alair(szoveg).getBytes(StandardCharsets.UTF_8);
            }
            int kezd = 0;
            String tartomany = h.getRequestHeaders().getFirst("Range");
            if (tartomany != null && tartomany.startsWith("bytes=") && tartomany.endsWith("-")) {
                kezd = Integer.parseInt(tartomany.substring(6, tartomany.length() - 1));
                if (kezd >= adat.length) {
                    h.sendResponseHeaders(416, -1);
                    return;
                }
                h.getResponseHeaders().set("Content-Range",
                        "bytes " + kezd + "-" + (adat.length - 1) + "/" + adat.length);
                h.sendResponseHeaders(206, adat.length - kezd);
            } else {
                h.sendResponseHeaders(200, adat.length == 0 ? -1 : adat.length);
            }
            h.getResponseBody().write(adat, kezd, adat.length - kezd);
        }
    }

    /** A torzs ugy, ahogy az app is kepzi: BOM, \r es ures sorok nelkul, \n-nel osszefuzve. */
    private String alair(String szoveg) throws IOException {
        StringBuilder torzs = new StringBuilder();
        for (String s : szoveg.replaceFirst("^\ufeff", "").split("\n")) {
            s = s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            if (!s.trim().isEmpty()) {
                torzs.append(torzs.length() > 0 ? "\n" : "").append(s);
            }
        }
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(mKulcs.getPrivate());
            sig.update(torzs.toString().getBytes(StandardCharsets.UTF_8));
            return torzs + "\nalairas=" + Base64.getEncoder().encodeToString(sig.sign()) + "\n";
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
