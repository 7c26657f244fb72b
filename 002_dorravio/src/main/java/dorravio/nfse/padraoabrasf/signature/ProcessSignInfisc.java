package dorravio.nfse.padraoabrasf.signature;

import java.security.KeyStore;

import dorravio.nfse.betha.signature.ProcessSign;

/**
 * Assinatura digital dos XML da Infisc: o documento inteiro.
 */
public class ProcessSignInfisc extends ProcessSign {

    @Override
    public String assinarLote(String xml, KeyStore ks, String alias, String senha, String idLote, String uri) throws Exception {
        // With a null tag, the reference uri is "". The whole document is signed, and the
        // Signature is appended to the root element.
        return assinar(xml, ks, alias, senha, null);
    }
}
