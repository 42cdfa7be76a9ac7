/*
 * Helyettesito a jatek motorja (libmain.so) helyett: a valodi nativ motor itt nem all
 * rendelkezesre. A build a gep gcc-jevel forditja a target/native mappaba, amely a tesztek
 * java.library.path-jan van, igy a PrideraActivity System.loadLibrary("main") hivasa betolti.
 */
int pridera_motor(void) {
    return 1;
}
