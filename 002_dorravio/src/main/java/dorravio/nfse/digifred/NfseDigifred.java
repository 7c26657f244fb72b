/*
 * Runs one NFS-e operation that the base class picks from the arguments: sending a lot of RPS,
 * querying a lot, or cancelling. loadParams must run first. It sets a static homologation flag in
 * ParametrosDigifred and reads the values that run needs later: cnpj and protocol for a query, and
 * the nocert flag for a cancel. run reads the input file and, when signing is needed, selects a
 * certificate through ListaCertificados. It then hands the XML to RecepcionarLoteDigifred or
 * WsUtilsDigifred and saves the reply to the output file. When an exception is caught, the
 * fake-return methods write the output file instead.
 */
package dorravio.nfse.digifred;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;
import dorravio.nfse.digifred.utils.ParametrosDigifred;
import dorravio.nfse.digifred.utils.RecepcionarLoteDigifred;
import dorravio.nfse.digifred.webservice.WsUtilsDigifred;
import dorravio.nfse.signature.ListaCertificados;
import dorravio.util.Operacao;
import dorravio.util.UtilNf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NfseDigifred extends NfseBase implements NfseItf {

    /**
     * Set only for CONSULTAR, together with protocolo; loadParams fails if either is empty.
     */
    private String cnpj;
    private String protocolo;

    /**
     * Set only for CANCELAR; ENVIAR always shows the certificate prompt.
     */
    private boolean ocultarSolicitacaoCertificado = false;

    @Override
    public void run() {
        switch (getOperacao()) {

            case ENVIAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    ListaCertificados certs = new ListaCertificados();
                    this.selecionarCertificado(certs);

                    RecepcionarLoteDigifred loterps = new RecepcionarLoteDigifred();
                    // enviarLoteWS uses the selected combo item's toString as the certificate
                    // alias for signing, and the password is passed empty.
                    String retorno = loterps.enviarLoteWS(xml, certs.getComboCert().getModel().getSelectedItem(), certs.getKs(), "");

                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    gravarRetornoEnviarFake("Erro ao enviar: " + ex.getMessage());
                    ex.printStackTrace();
                }
                break;

            case CONSULTAR:
                try {
                    String retorno = WsUtilsDigifred.consultaLoteRps(protocolo, cnpj);

                    Document ret = UtilNf.xmlToDOM(retorno);
                    // Keeps only the first ConsultarLoteRpsResposta element and drops anything
                    // around it; if the tag is absent, item(0) returns null.
                    Node node =  ret.getElementsByTagName("ConsultarLoteRpsResposta").item(0);
                    retorno = UtilNf.nodeToString(node);

                    // grava XML de retorno para disco
                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    // Unlike ENVIAR, this handler prints no stack trace.
                    this.gravarRetornoEnviarFake("Erro ao consultar: " + ex.getMessage());
                }
                break;

            case CANCELAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    ListaCertificados certs = new ListaCertificados();

                    // Com o parametro 'nocert' usa o certificado memorizado; sem certificado memorizado,
                    // mostra a solicitacao de certificado
                    if (!ocultarSolicitacaoCertificado || certs.getCertificadoMemorizado().equals(""))
                        this.selecionarCertificado(certs);

                    RecepcionarLoteDigifred loterps = new RecepcionarLoteDigifred();
                    String retorno = loterps.enviarPedidoCancelamento(xml, certs.getComboCert().getModel()
                            .getSelectedItem(), certs.getKs(), "");

                    // grava XML de retorno para disco
                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    this.gravarRetornoCancelarFake("Erro ao cancelar: " + ex.getMessage());
                }
                break;
        }
    }

    @Override
    public void gravarRetornoCancelarFake(String mensagem) {
        String f = "";
        UtilNf.saveStringToFile(f, getNomeArquivoSaida());
    }

    @Override
    public void gravarRetornoEnviarFake(String mensagem) {
        String f = "";
        UtilNf.saveStringToFile(f, getNomeArquivoSaida());
    }

    @Override
    public boolean loadParams(String[] args) {
        if (!super.loadParams(args))
            return false;

        // Only the exact value "teste" selects homologation; any other value, or a missing
        // parameter, selects production.
        ParametrosDigifred.setUsarAmbienteHomologacao(findParam(args, "amb:").equals("teste"));

        // ENVIAR needs no parameters beyond those checked by the base class.
        switch (operacao) {

            case CONSULTAR:
                this.cnpj = findParam(args, "cnpj:");
                if (cnpj.equals("")) {
                    erros.append("Parametro 'cnpj:' nao encontrado ou invalido.\n");
                    return false;
                }

                this.protocolo = findParam(args, "prot:");
                if (protocolo.equals("")) {
                    erros.append("Parametro 'prot:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

            case CANCELAR: {
                // Only the presence of nocert matters: a non-empty result, as when the argument
                // nocert is given, sets the flag to true.
                this.ocultarSolicitacaoCertificado = !findParam(args, "nocert").equals("");
                break;
            }
        }
        return true;
    }
}
