package stubs;

import java.util.Map;

/**
 * Stand-in for the state tax portals (SEFAZ) that JBNFeSef drives through Chrome.
 */
public class Portais {

    static void registrar(Map<String, Servidor.Portal> portais) {
    }
}
