/*
 * Lists the supported providers and checks, case-sensitively, whether a string names one of them
 * exactly.
 */
package dorravio.util;

public enum Provedor {
    BETHA,
    IPM,
    EQUIPLANO,
    TECNOSISTEMAS,
    DIGIFRED,
    INFISC;

    public static boolean isValidItem(String value) {
        for (Provedor p : Provedor.values()) {
            if (p.toString().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
