/*
 * Runs the send, consult and cancel operations for NFS-e against a municipal web service. Each
 * reads the request XML from the input file and writes the extracted reply to the output file.
 * loadParams must succeed first: it checks the city, builds the ParametrosTecnosistemas that
 * format the service addresses, and sets options for each operation. Send and cancel pick a
 * certificate through ListaCertificados and pass the chosen alias and key store to
 * RecepcionarLoteRpsTecnosistemas. Consult passes the protocolo and cnpj fields instead. Every
 * reply goes through formatarXmlRetorno, which keeps only the text of one result element.
 */
package dorravio.nfse.tecnosistemas;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;
import dorravio.nfse.signature.ListaCertificados;
import dorravio.util.UtilNf;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NfseTecnosistemas extends NfseBase implements NfseItf {

    private String cnpj;
    private String protocolo;
    /**
     * loadParams sets this for cancel when a nocert parameter is present. It lets cancel reuse the
     * remembered certificate without asking.
     */
    private boolean ocultarSolicitacaoCertificado = false;
    /**
     * Building this object in loadParams also formats the shared static service addresses.
     */
    private ParametrosTecnosistemas params;

    @Override
    public void run() {
        switch (getOperacao()) {
            case ENVIAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    // pesquisa os certificados
                    ListaCertificados certs = new ListaCertificados();
                    // Send always runs selecionarCertificado, whatever the nocert option says.
                    selecionarCertificado(certs);

                    RecepcionarLoteRpsTecnosistemas loterps = new RecepcionarLoteRpsTecnosistemas();
                    // The combo's selected item, an alias string, together with the loaded key
                    // store identifies the signing certificate.
                    String retorno = loterps.enviarLoteWS(xml, certs.getComboCert().getModel().getSelectedItem(), certs.getKs(), "");

                    String XmlFormatado = this.formatarXmlRetorno(retorno, "mEnvioLoteRPSSincronoResult");

                    // Only the send path runs a further XML unescape on the extracted text before
                    // saving.
                    UtilNf.saveStringToFile(StringEscapeUtils.unescapeXml(XmlFormatado), getNomeArquivoSaida());

                } catch (Exception ex) {
                    this.gravarRetornoFake("Erro ao enviar: " + ex.getMessage());
                    ex.printStackTrace();
                }
                break;

            case CONSULTAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    RecepcionarLoteRpsTecnosistemas loterps = new RecepcionarLoteRpsTecnosistemas();
                    String retorno = loterps.consultaLoteRps(protocolo, cnpj, xml);
                    // When the reply holds this response element, only that element's markup is
                    // kept. A match at index 0 can't happen, because the tag name follows a '<'.
                    if (retorno.indexOf("ns2:ConsultarLoteRpsEnvioResponse") > 0) {
                        Document ret = UtilNf.xmlToDOM(retorno);
                        Node node = ret.getElementsByTagName("ns2:ConsultarLoteRpsEnvioResponse").item(0);
                        retorno = UtilNf.nodeToString(node);
                    }

                    String XmlFormatado = this.formatarXmlRetorno(retorno, "mConsultaLoteRPSResult");

                    UtilNf.saveStringToFile(XmlFormatado, getNomeArquivoSaida());

                } catch (Exception ex) {
                    this.gravarRetornoFake("Erro ao enviar: " + ex.getMessage());
                    ex.printStackTrace();
                }
                break;

            case CANCELAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    // pesquisa os certificados
                    ListaCertificados certs = new ListaCertificados();
                    // The selection step is skipped only when nocert was given and a certificate
                    // is remembered. For example, nocert with an empty stored value still asks.
                    if (!ocultarSolicitacaoCertificado || certs.getCertificadoMemorizado().equals("")) {
                        selecionarCertificado(certs);
                    }

                    RecepcionarLoteRpsTecnosistemas loterps = new RecepcionarLoteRpsTecnosistemas();
                    String retorno = loterps.enviarPedidoCancelamento(xml, certs.getComboCert().getModel().getSelectedItem(), certs.getKs(), "");

                    String XmlFormatado = this.formatarXmlRetorno(retorno, "mCancelamentoNFSeResult");

                    //gravar o arquivo em disco
                    UtilNf.saveStringToFile(XmlFormatado, getNomeArquivoSaida());

                } catch (Exception ex) {
                    this.gravarRetornoFake("Erro ao cancelar: " + ex.getMessage());
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * The reply is flattened to one line before parsing, so layout whitespace does not end up in
     * the extracted text.
     */
    private String formatarXmlRetorno(String xml, String elemento) throws Exception {
        xml = xml.replaceAll("\n", "");
        xml = xml.replaceAll("\r", "");

        // remove espacos em branco
        while (xml.indexOf("  ") > 0) {
            xml = xml.replaceAll("  ", " ");
        }
        xml = xml.replaceAll("> <", "><");
        // Every occurrence is replaced, including any inside element content, not only the
        // encoding declaration.
        xml = xml.replaceAll("utf-16", "iso-8859-1");

        // pega somente a tag que é util
        Document doc = UtilNf.xmlToDOM(xml);
        NodeList NodeResult = doc.getElementsByTagName(elemento);
        Node DetalheNodeResult = NodeResult.item(0);
        if (DetalheNodeResult == null) {
            // The message carries the whole flattened reply. run catches it and prints the trace.
            throw new Exception("Resposta invalida do webservice: " + xml);
        }
        // Only the first matching element is used. Its text content is returned with any child
        // markup dropped.
        return DetalheNodeResult.getTextContent();
    }

    private void gravarRetornoFake(String string) {
        System.out.println("DEU PAU");
    }

    @Override
    public boolean loadParams(String[] args) {
        if (!super.loadParams(args)) {
            return false;
        }

        // The city is required for every operation, unlike the other options.
        String cidade = findParam(args, "cidade:");
        if (cidade.equals("")) {
            erros.append("Parametro 'cidade:' nao encontrado ou invalido.\n");
            return false;
        }
        // Only the exact value teste selects the test environment. Any other value, or none, uses
        // production.
        params = new ParametrosTecnosistemas(cidade, findParam(args, "amb:").equals("teste"));
        switch (operacao) {
            case ENVIAR:

                break;
            case CONSULTAR:
                // Consult takes its input path from the xml parameter, replacing the value the
                // base class set.
                nomeArquivoEntrada = findParam(args, "xml:");
                if (nomeArquivoEntrada.equals("")) {
                    erros.append("Parametro 'xml:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;
            case CANCELAR:
                // Only presence matters: any non-empty value found for nocert turns the flag on.
                ocultarSolicitacaoCertificado = !findParam(args, "nocert").equals("");
                break;
        }
        return true;
    }
}
