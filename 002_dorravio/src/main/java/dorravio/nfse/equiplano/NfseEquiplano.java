/*
 * Validates the command-line arguments through the base class and returns its failure unchanged;
 * none of the three operations reads any parameter of its own.
 */
package dorravio.nfse.equiplano;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;

public class NfseEquiplano extends NfseBase implements NfseItf {

    @Override
    public boolean loadParams(String[] args) {

        if (!super.loadParams(args)) {
            return false;
        }

        switch (operacao) {
            case ENVIAR:
                break;

            case CONSULTAR:
                break;

            case CANCELAR:
                break;
        }

        return true;
    }
}
