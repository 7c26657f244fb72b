/*
 * Lists the four operations and checks, case-sensitively, whether a string names one exactly.
 */
package dorravio.util;

public enum Operacao {
    ASSINAR,
    ENVIAR,
    CONSULTAR,
    CANCELAR;

    public static boolean isValidItem(String value) {
        for (Operacao o : Operacao.values()) {
            if (o.toString().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
