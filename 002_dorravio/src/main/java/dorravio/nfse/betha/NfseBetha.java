/*
 * Provider for the Betha web services: sends a batch of RPS, queries a batch by protocol number or
 * cancels an invoice, depending on the operation parsed by loadParams. Sending and cancelling read
 * the request XML from the input file, ask for a certificate and pass it with its keystore to
 * RecepcionarLoteRps, then write only the response element of the reply to the output file.
 * Querying goes through WsUtils with the cnpj and protocol kept from loadParams. When a step
 * throws, a hand-built response of the same shape carrying the error text is written to the output
 * file instead.
 */
package dorravio.nfse.betha;

import java.math.BigInteger;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;
import dorravio.nfse.betha.utils.ParametrosBetha;
import dorravio.nfse.betha.utils.RecepcionarLoteRps;
import dorravio.nfse.betha.webservices.WsUtils;
import dorravio.nfse.signature.ListaCertificados;
import dorravio.util.UtilNf;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NfseBetha extends NfseBase implements NfseItf {

    private String cnpj;
    private String protocolo;
    /**
     * Set from the "nocert" argument; only the cancel operation reads it.
     */
    private boolean ocultarSolicitacaoCertificado = false;

    @Override
    public void run() {
        switch (getOperacao()) {
            case ENVIAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    ListaCertificados certs = new ListaCertificados();
                    // Sending shows the certificate dialog every time, even when a certificate is
                    // remembered.
                    selecionarCertificado(certs);

                    RecepcionarLoteRps loterps = new RecepcionarLoteRps();
                    String retorno = loterps.enviarLoteWS(xml,
                            certs.getComboCert().getModel().getSelectedItem(),
                            certs.getKs(),
                            "");
                    // The signed request is kept beside the input, e.g. "lote.xml" gives
                    // "lote.xml.assinado.xml".
                    String xmlAssinado = loterps.getUltimoXmlAssinado();
                    UtilNf.saveStringToFile(xmlAssinado, getNomeArquivoEntrada() + ".assinado.xml");

                    // Somente o resultado do envio
                    Document ret = UtilNf.xmlToDOM(retorno);
                    // Keeps only the first ns3:EnviarLoteRpsEnvioResponse element of the reply,
                    // dropping whatever surrounds it.
                    Node node = ret.getElementsByTagName("ns3:EnviarLoteRpsEnvioResponse").item(0);
                    retorno = UtilNf.nodeToString(node);
                    
                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    // Failures in the file read, the dialog's caller chain or the service call all
                    // end here and become an error response in the output file.
                    gravarRetornoEnviarFake("Erro ao enviar: " + ex.getMessage());
                    ex.printStackTrace();
                }
                break;

            case CONSULTAR:
                try {
                    // Long.parseLong throws NumberFormatException for a non-numeric "prot:" value,
                    // which the catch below turns into an error response.
                    String retorno = WsUtils.consultaLoteRps(BigInteger.valueOf(Long.parseLong(protocolo)), cnpj);

                    // The index test skips extraction when the tag is absent (-1) or at position
                    // 0, in which case the reply is saved unchanged.
                    if (retorno.indexOf("ns2:ConsultarLoteRpsEnvioResponse") > 0) {
                        Document ret = UtilNf.xmlToDOM(retorno);
                        Node node = ret.getElementsByTagName("ns2:ConsultarLoteRpsEnvioResponse").item(0);
                        retorno = UtilNf.nodeToString(node);
                    }

                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    gravarRetornoEnviarFake("Erro ao consultar: " + ex.getMessage());
                }
                break;

            case CANCELAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    ListaCertificados certs = new ListaCertificados();
                    // The dialog is skipped only when "nocert" was given and a certificate is
                    // remembered; otherwise it is shown as when sending.
                    if (!ocultarSolicitacaoCertificado || certs.getCertificadoMemorizado().equals("")) {
                        selecionarCertificado(certs);
                    }

                    RecepcionarLoteRps loterps = new RecepcionarLoteRps();
                    String retorno = loterps.enviarPedidoCancelamento(xml,
                            certs.getComboCert().getModel().getSelectedItem(),
                            certs.getKs(),
                            "");

                    Document ret = UtilNf.xmlToDOM(retorno);
                    Node node = ret.getElementsByTagName("ns3:CancelarNfseEnvioResponse").item(0);
                    retorno = UtilNf.nodeToString(node);
                    
                    UtilNf.saveStringToFile(retorno, getNomeArquivoSaida());

                } catch (Exception ex) {
                    gravarRetornoCancelarFake("Erro ao cancelar: " + ex.getMessage());
                }
                break;
        }
    }

    @Override
    public boolean loadParams(String[] args) {
        if (!super.loadParams(args)) {
            return false;
        }

        // Only the exact lower-case value "amb:teste" passes true; any other value or no "amb:"
        // argument passes false.
        ParametrosBetha.setUsarAmbienteTeste(findParam(args, "amb:").equals("teste"));

        switch (operacao) {

            case CONSULTAR:
                // Querying needs both cnpj and protocol; the first one missing stops parsing with
                // an error message.
                cnpj = findParam(args, "cnpj:");
                if (cnpj.equals("")) {
                    erros.append("Parametro 'cnpj:' nao encontrado ou invalido.\n");
                    return false;
                }

                protocolo = findParam(args, "prot:");
                if (protocolo.equals("")) {
                    erros.append("Parametro 'prot:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

            case CANCELAR:
                // A bare "nocert" argument has no colon, so findParam returns it whole and the
                // flag is set; "nocert:" with nothing after yields an empty string and leaves it
                // off.
                ocultarSolicitacaoCertificado = !findParam(args, "nocert").equals("");
                break;
        }

        return true;
    }

    @Override
    public void gravarRetornoEnviarFake(String mensagem) {

        // Builds by hand a response rooted at the same element extracted on success, with lote
        // number 0, empty date and protocol, and a single message with code JB000.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        xml.append("<ns3:EnviarLoteRpsEnvioResponse xmlns:ns3=\"http://www.betha.com.br/e-nota-contribuinte-ws\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\">");
        xml.append("<EnviarLoteRpsResposta>");
        // Numero do Lote
        xml.append("<NumeroLote>");
        xml.append(0);
        xml.append("</NumeroLote>");
        // Data Recebimento
        xml.append("<DataRecebimento/>");
        // Protocolo
        xml.append("<Protocolo/>");
        // Lista de Mensagem Retorno
        xml.append("<ListaMensagemRetorno>");
        // Mensagem Retorno
        xml.append("<MensagemRetorno>");
        // Codigo
        xml.append("<Codigo>");
        xml.append("JB000");
        xml.append("</Codigo>");
        // Mensagem
        xml.append("<Mensagem>");
        // Escaping keeps characters such as < or & in exception messages from breaking the XML.
        xml.append(StringEscapeUtils.escapeXml10(mensagem));
        xml.append("</Mensagem>");
        xml.append("<Correcao/>");
        xml.append("</MensagemRetorno>");
        xml.append("</ListaMensagemRetorno>");
        xml.append("</EnviarLoteRpsResposta>");
        xml.append("</ns3:EnviarLoteRpsEnvioResponse>");
        UtilNf.saveStringToFile(xml.toString(), getNomeArquivoSaida());
    }

    @Override
    public void gravarRetornoCancelarFake(String mensagem) {
        // Same layout for cancellation, rooted at ns3:CancelarNfseEnvioResponse, with no lote,
        // date or protocol fields.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        xml.append("<ns3:CancelarNfseEnvioResponse xmlns:ns3=\"http://www.betha.com.br/e-nota-contribuinte-ws\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\">");
        xml.append("<CancelarNfseReposta>");

        xml.append("<ListaMensagemRetorno>");
        // Mensagem Retorno
        xml.append("<MensagemRetorno>");
        // Codigo
        xml.append("<Codigo>");
        xml.append("JB000");
        xml.append("</Codigo>");
        // Mensagem
        xml.append("<Mensagem>");
        xml.append(StringEscapeUtils.escapeXml10(mensagem));
        xml.append("</Mensagem>");
        xml.append("<Correcao/>");
        xml.append("</MensagemRetorno>");
        xml.append("</ListaMensagemRetorno>");

        xml.append("</CancelarNfseReposta>");
        xml.append("</ns3:CancelarNfseEnvioResponse>");
        // The output path comes from loadParams, so parameters must have been parsed before this
        // is called.
        UtilNf.saveStringToFile(xml.toString(), getNomeArquivoSaida());
    }

}
