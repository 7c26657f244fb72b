package dorravio.nfse.padraoabrasf.signature;

import dorravio.nfse.betha.signature.ProcessSign;

/**
 * Assinatura digital dos XML do padrão ABRASF 2.0.
 */
public class ProcessSignPadraoAbrasf extends ProcessSign {

    public ProcessSignPadraoAbrasf() {
        // Only assinarRps uses tagRps. Signing of lots and cancellations is inherited unchanged.
        tagRps = "InfDeclaracaoPrestacaoServico";
    }
}
