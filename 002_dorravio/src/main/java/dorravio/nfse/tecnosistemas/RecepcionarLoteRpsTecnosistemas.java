/*
 * Builds and posts SOAP requests to an ABRASF-schema NFS-e web service: a synchronous RPS lot
 * submission, a lot query and a cancellation request. Submission and cancellation first flatten
 * the incoming XML, add the ABRASF namespace to the element to be signed, parse it, sign the
 * relevant parts with ProcessSignPadraoAbrasf and wrap them in the ABRASF request element. Each
 * request's XML and the fixed header are then escaped as text inside a tempuri.org operation
 * element of a SOAP envelope and posted by requestWs, whose response body comes back as a string.
 * The cancellation path also keeps its signed XML in a field.
 */
package dorravio.nfse.tecnosistemas;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import dorravio.nfse.padraoabrasf.signature.ProcessSignPadraoAbrasf;
import dorravio.util.UtilNf;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Classe para enviar RPS sincrono.
 */
public class RecepcionarLoteRpsTecnosistemas {

    /**
     * Signed cancellation request from the latest enviarPedidoCancelamento call; null until that
     * method runs, and enviarLoteWS never sets it.
     */
    private String ultimoXmlAssinado;

    /**
     * Fixed header sent, escaped, in every request; its versaoDados 20.01 matches the versao
     * written on LoteRps.
     */
    private String getCabecalho() {
        return "<cabecalho xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\">"
                + "<versaoDados>20.01</versaoDados>"
                + "</cabecalho>";
    }

    /**
     * Flattens whitespace first so no whitespace text nodes end up inside the signed RPS. For
     * example, "<a>\n  <b>" becomes "<a>  <b>", then "<a> <b>", then "<a><b>".
     */
    public String enviarLoteWS(String xmlLoteNaoAssinado, Object obj, KeyStore ks, String senha) throws Exception {
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\n", "");
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\r", "");

        while (xmlLoteNaoAssinado.indexOf("  ") > 0) {
            xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("  ", " ");
        }

        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("> <", "><");

        // Gives each declaration element its own default namespace, so when it is serialized alone
        // for signing it still carries the ABRASF namespace.
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("<InfDeclaracaoPrestacaoServico", "<InfDeclaracaoPrestacaoServico xmlns=\"http://www.abrasf.org.br/nfse.xsd\"");

        Document doc = UtilNf.xmlToDOM(xmlLoteNaoAssinado);

        // The lot's Id attribute value, reused as the Id on the rebuilt LoteRps.
        String idLote = getNumeroLote(doc);

        //LISTA O LOTE DE RPS
        StringBuilder sbListaRps = new StringBuilder();

        // Each declaration is serialized and signed separately, and obj's string form is passed to
        // the signer; signed RPSs are appended in document order, each wrapped in Rps.
        NodeList listaRps = doc.getElementsByTagName("tcDeclaracaoPrestacaoServico");

        //INTERA OS RPSs E ADICIONA NA LISTA
        for (int i = 0; i < listaRps.getLength(); i++) {
            Node rps = listaRps.item(i);
            String xmlRps = UtilNf.nodeToString(rps);

            sbListaRps.append("<Rps>");
            sbListaRps.append(new ProcessSignPadraoAbrasf().assinarRps(xmlRps, ks, obj.toString(), "", null));
            sbListaRps.append("</Rps>");
        }

        //string de envio
        StringBuilder envioLote = new StringBuilder();
        envioLote.append("<EnviarLoteRpsSincronoEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">");
        envioLote.append("<LoteRps versao=\"20.01\" Id=\"" + idLote + "\">");
        // These copy the first matching element in document order, so the lot's own NumeroLote,
        // CpfCnpj, InscricaoMunicipal and QuantidadeRps must appear before any same-named element
        // inside an RPS.
        envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("NumeroLote").item(0)));
        envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("CpfCnpj").item(0)));
        envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("InscricaoMunicipal").item(0)));
        envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("QuantidadeRps").item(0)));
        envioLote.append("<ListaRps>");
        envioLote.append(sbListaRps.toString());
        envioLote.append("</ListaRps>");
        envioLote.append("</LoteRps>");
        envioLote.append("</EnviarLoteRpsSincronoEnvio>");

        StringBuilder envelope = new StringBuilder();
        envelope.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        envelope.append("<soap:Body>");
        envelope.append("<mEnvioLoteRPSSincrono xmlns=\"http://tempuri.org/\">");
        envelope.append("<remessa>");
        // The ABRASF request is escaped and sent as the text content of remessa, so the service
        // receives it as a string parameter rather than as child elements.
        envelope.append(StringEscapeUtils.escapeXml11(envioLote.toString()));
        envelope.append("</remessa>");
        envelope.append("<cabecalho>");
        envelope.append(StringEscapeUtils.escapeXml11(getCabecalho()));
        envelope.append("</cabecalho>");
        envelope.append("</mEnvioLoteRPSSincrono>");
        envelope.append("</soap:Body>");
        envelope.append("</soap:Envelope>");

        String retornoWs = requestWs(envelope.toString(), ParametrosTecnosistemas.URL_ENVIO_LOTE_RPS, "mEnvioLoteRPSSincrono");

        return retornoWs;
    }

    /**
     * Sends xml unsigned, adding only the ABRASF namespace to ConsultarLoteRpsEnvio.
     */
    public String consultaLoteRps(String protocolo, String cnpj, String xml) throws Exception {
        //CONSULTAR LOTE
        xml = xml.replaceAll("<ConsultarLoteRpsEnvio", "<ConsultarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\"");

        StringBuilder envelope = new StringBuilder();
        envelope.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\"http://www.abrasf.org.br/nfse.xsd\">");
        envelope.append("<soap:Header/>");
        envelope.append("<soap:Body>");
        envelope.append("<mConsultaLoteRPS xmlns=\"http://tempuri.org/\">");
        envelope.append("<remessa>");
        envelope.append(StringEscapeUtils.escapeXml11(xml));
        envelope.append("</remessa>");
        envelope.append("<cabecalho>");
        envelope.append(StringEscapeUtils.escapeXml11(getCabecalho()));
        envelope.append("</cabecalho>");
        envelope.append("</mConsultaLoteRPS>");
        envelope.append("</soap:Body>");
        envelope.append("</soap:Envelope>");

        return requestWs(envelope.toString(), ParametrosTecnosistemas.URL_CONSULTA_LOTE, "mConsultaLoteRPS");

    }

    public String enviarPedidoCancelamento(String xmlNaoAssinado, Object obj, KeyStore ks, String senha) throws Exception {
        xmlNaoAssinado = xmlNaoAssinado.replaceAll("\n", "");
        xmlNaoAssinado = xmlNaoAssinado.replaceAll("\r", "");

        while (xmlNaoAssinado.indexOf("  ") > 0) {
            xmlNaoAssinado = xmlNaoAssinado.replaceAll("  ", " ");
        }
        xmlNaoAssinado = xmlNaoAssinado.replaceAll("> <", "><");

        // The Id is read before the namespace is added: the parser keeps xmlns as an ordinary
        // attribute, so afterwards the element would hold two attributes and getIdCanc, which
        // takes the first one, could return the namespace instead.
        String id = getIdCanc(UtilNf.xmlToDOM(xmlNaoAssinado));

        xmlNaoAssinado = xmlNaoAssinado.replaceAll("<InfPedidoCancelamento", "<InfPedidoCancelamento xmlns=\"http://www.abrasf.org.br/nfse.xsd\"");
        Document doc = UtilNf.xmlToDOM(xmlNaoAssinado);

        // Only the first Pedido element is signed; the signer also receives the Id read above.
        Node infCanc = doc.getElementsByTagName("Pedido").item(0);

        String xmlAssinado = new ProcessSignPadraoAbrasf().assinarPedidoCancelamento(UtilNf.nodeToString(infCanc), ks, obj.toString(), "", id, "");

        // Stored before the request is sent, so it is available even when the send fails or
        // returns an error.
        this.ultimoXmlAssinado = xmlAssinado;

        //ENVIO
        StringBuilder envio = new StringBuilder();
        envio.append("<CancelarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">");
        envio.append(xmlAssinado);
        envio.append("</CancelarNfseEnvio>");

        StringBuilder envelope = new StringBuilder();
        envelope.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        envelope.append("<soap:Header/>");
        envelope.append("<soap:Body>");
        envelope.append("<mCancelamentoNFSe xmlns=\"http://tempuri.org/\">");
        envelope.append("<remessa>");
        envelope.append(StringEscapeUtils.escapeXml11(envio.toString()));
        envelope.append("</remessa>");
        envelope.append("<cabecalho>");
        envelope.append(StringEscapeUtils.escapeXml11(getCabecalho()));
        envelope.append("</cabecalho>");
        envelope.append("</mCancelamentoNFSe>");
        envelope.append("</soap:Body>");
        envelope.append("</soap:Envelope>");

        String retornoWs = requestWs(envelope.toString(), ParametrosTecnosistemas.URL_CANCELAMENTO, "mCancelamentoNFSe");

        return retornoWs;
    }

    /**
     * Returns the value of the first attribute on the first LoteRps, so that element is expected
     * to carry the Id as its only attribute; with no LoteRps the call throws.
     */
    private String getNumeroLote(Document doc) {
        NodeList nodes = doc.getElementsByTagName("LoteRps");
        return nodes.item(0).getAttributes().item(0).getTextContent();
    }

    private String getIdCanc(Document doc) {
        NodeList nodes = doc.getElementsByTagName("InfPedidoCancelamento");
        return nodes.item(0).getAttributes().item(0).getTextContent();
    }

    public String getUltimoXmlAssinado() {
        return this.ultimoXmlAssinado;
    }

    public void setUltimoXmlAssinado(String ultimoXmlAssinado) {
        this.ultimoXmlAssinado = ultimoXmlAssinado;
    }

    /**
     * The SOAPAction header is the tempuri.org namespace plus metodo, matching the operation
     * element in the body.
     */
    public String requestWs(String xml, String url, String metodo) {
        try {
            URL urlGo = new URL(url);
            System.out.println(urlGo);
            HttpURLConnection con = (HttpURLConnection) urlGo.openConnection();
            con.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", "http://tempuri.org/"+metodo);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStream reqStream = con.getOutputStream();
            reqStream.write(xml.getBytes(StandardCharsets.UTF_8));
            reqStream.flush();

            StringBuilder xmlRetorno = new StringBuilder();

            InputStreamReader ir;

            // For status 400 or higher the error stream is read, so a SOAP fault comes back as the
            // returned text instead of throwing.
            if (con.getResponseCode() >= 400) {
                ir = new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8);
            } else {
                ir = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8);
            }

            BufferedReader reader = new BufferedReader(ir);

            String line;

            // Lines are joined without line breaks.
            while ((line = reader.readLine()) != null) {
                xmlRetorno.append(line);
            }

            con.disconnect();
            return xmlRetorno.toString();

        } catch (Exception ex) {
            // Any failure, including an unreachable URL, is printed and an empty string is
            // returned, so callers cannot tell a failure from an empty body.
            ex.printStackTrace();
        }
        return "";
    }
}
