/*
 * Holds the header and data XML texts of one ABRASF 2.0 webservice call, both fixed at
 * construction.
 */
package dorravio.nfse.digifred.ws;

/**
 * Entrada das operacoes do webservice ABRASF 2.0.
 */
public class Input {

    private final String nfseCabecMsg;
    private final String nfseDadosMsg;

    public Input(String nfseCabecMsg, String nfseDadosMsg) {
        this.nfseCabecMsg = nfseCabecMsg;
        this.nfseDadosMsg = nfseDadosMsg;
    }

    public String getNfseCabecMsg() {
        return nfseCabecMsg;
    }

    public String getNfseDadosMsg() {
        return nfseDadosMsg;
    }
}
