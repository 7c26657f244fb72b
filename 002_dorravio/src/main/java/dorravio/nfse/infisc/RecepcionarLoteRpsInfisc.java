/*
 * Builds SOAP 1.1 envelopes for the Infisc send, query and cancel operations, each carrying its
 * request XML inside an 'xml' string element, and posts them through UtilNf.requestWs. Send and
 * cancel sign their payload with ProcessSignInfisc before wrapping it, while query sends unsigned
 * data. The target URL is chosen on every call from the static flag in ParametrosInfisc, so that
 * flag must be set before any method here runs. Each method returns the raw response text, and the
 * caller unwraps it.
 */
package dorravio.nfse.infisc;

import java.math.BigInteger;
import java.security.KeyStore;

import dorravio.nfse.padraoabrasf.signature.ProcessSignInfisc;
import dorravio.util.UtilNf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Comunica com o Webservice.
 *
 */
 public class RecepcionarLoteRpsInfisc {


    /**
     * Normalizes whitespace, parses the lote, signs its envioLote element and sends it; senha is
     * not used in the body.
     */
    public String enviarLoteWS(String xmlLoteNaoAssinado, Object certificado, KeyStore ks,
                               String senha) throws Exception {

        // Remover espaços entre as tags
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\n", "");
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\r", "");
        // Collapses runs of spaces one step per pass until no double space remains, then drops the
        // single blank between adjacent tags.
        while(xmlLoteNaoAssinado.indexOf("  ")>0) {
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("  ", " ");
        }
       xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("> <", "><");

      Document doc = UtilNf.xmlToDOM(xmlLoteNaoAssinado);

        //Pegar o nó EnvioLote
       NodeList listaRps = doc.getElementsByTagName("envioLote");
       // Only the first envioLote element is signed and sent; any later ones are dropped.
       Node rps = listaRps.item(0);

       String xmlRps = UtilNf.nodeToString(rps);

        // The certificate is passed as its toString value together with the key store.
        String loteAssinado = new ProcessSignInfisc().assinarLote(xmlRps, ks,
               certificado.toString(), "", "", "");

      // The signed copy is written to a fixed local path before sending, so it exists even if the
      // request fails.
      UtilNf.saveStringToFile(loteAssinado, "C:/Xml/xmlAssinado.xml");

       StringBuilder envelope = new StringBuilder();

        envelope.append("<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");

        envelope.append("<soapenv:Body>");
        envelope.append("<ns1:enviarLoteNotas soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:ns1=\"http://ws.pc.gif.com.br/\">");
        envelope.append("<xml xsi:type=\"xsd:string\">");
        // The signed XML is appended as raw markup, not escaped, inside the string element.
        envelope.append(loteAssinado);
        envelope.append("</xml>");
        envelope.append("</ns1:enviarLoteNotas>");
        envelope.append("</soapenv:Body>");
        envelope.append("</soapenv:Envelope>");
    // The URL is chosen at call time, so changing the static flag affects the next request.
    String retornoWs = UtilNf.requestWs(envelope.toString(),
    ParametrosInfisc.getUsarAmbienteTeste() ? ParametrosInfisc.URL_SERVICOS_TESTE : ParametrosInfisc.URL_SERVICOS_PRODUCAO,
        ParametrosInfisc.WS_ENVIAR_LOTE);


    return retornoWs;
    }

    /**
     * Builds an unsigned pedidoStatusLote query with CNPJ and the lote number as cLote; unlike
     * enviarLoteWS, the envelope starts with an XML declaration.
     */
    public String ConsultarLote(BigInteger protocolo, String cnpj) {

        StringBuilder xmlConsulta = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        xmlConsulta.append("<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");

        xmlConsulta.append("<soapenv:Body>");
        xmlConsulta.append("<ns1:obterCriticaLote soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:ns1=\"http://ws.pc.gif.com.br/\">");
        xmlConsulta.append("<xml xsi:type=\"xsd:string\">");
        xmlConsulta.append("<pedidoStatusLote>");

        // Values are concatenated without XML escaping.
        xmlConsulta.append("<CNPJ>" + cnpj + "</CNPJ>");
        xmlConsulta.append("<cLote>" + protocolo + "</cLote>");

        xmlConsulta.append("</pedidoStatusLote>");
        xmlConsulta.append("</xml>");
        xmlConsulta.append("</ns1:obterCriticaLote>");
        xmlConsulta.append("</soapenv:Body>");
        xmlConsulta.append("</soapenv:Envelope>");


        String retornoWs = UtilNf.requestWs(xmlConsulta.toString(),
                ParametrosInfisc.getUsarAmbienteTeste() ? ParametrosInfisc.URL_SERVICOS_TESTE : ParametrosInfisc.URL_SERVICOS_PRODUCAO,
                ParametrosInfisc.WS_CONSULTAR_LOTE);

        return retornoWs;




    }

    /**
     * Builds a pedAnulaNFSe request with CNPJ and access key, signs the whole request, and sends
     * it wrapped in anularNotaFiscal.
     */
    public String CancelarNfse(String cnpj, String chaveNfse,Object certificado, KeyStore ks) throws Exception {
        StringBuilder xmlNaoAssinado = new StringBuilder();

        xmlNaoAssinado.append("<pedAnulaNFSe>");

        xmlNaoAssinado.append("<CNPJ>" + cnpj + "</CNPJ>");
        xmlNaoAssinado.append("<chvAcessoNFS-e>" + chaveNfse + "</chvAcessoNFS-e>");

        xmlNaoAssinado.append("</pedAnulaNFSe>");

        // The unsigned request is saved to a fixed local path before signing.
        UtilNf.saveStringToFile(xmlNaoAssinado.toString(), "C:/XML/xmlNaoAssinado.xml");

        String xmlAssinado = new ProcessSignInfisc().assinarLote(xmlNaoAssinado.toString(), ks,
                certificado.toString(), "", "", "");

        StringBuilder xmlCancelarNfse = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        xmlCancelarNfse.append("<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");

        xmlCancelarNfse.append("<soapenv:Body>");
        xmlCancelarNfse.append("<ns1:anularNotaFiscal soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:ns1=\"http://ws.pc.gif.com.br/\">");

        xmlCancelarNfse.append("<xml xsi:type=\"xsd:string\">");
        // The signed request goes into the string element as raw markup, as in enviarLoteWS.
        xmlCancelarNfse.append(xmlAssinado);
        xmlCancelarNfse.append("</xml>");

        xmlCancelarNfse.append("</ns1:anularNotaFiscal>");
        xmlCancelarNfse.append("</soapenv:Body>");
        xmlCancelarNfse.append("</soapenv:Envelope>");

        String retornoWs = UtilNf.requestWs(xmlCancelarNfse.toString(), ParametrosInfisc.getUsarAmbienteTeste() ? ParametrosInfisc.URL_SERVICOS_TESTE : ParametrosInfisc.URL_SERVICOS_PRODUCAO,
                ParametrosInfisc.WS_CANCELAR_LOTE);

        return retornoWs;
    }
}
