/*
 * Calls three operations of an ABRASF 2.0 SOAP webservice with a hand-built envelope. Each public
 * method picks the operation name and, by the homologation flag, the test or production URL, then
 * delegates to chamar. chamar escapes both messages into the envelope, posts it through
 * UtilNf.requestWs and returns the text of the first outputXML element as an Output.
 */
package dorravio.nfse.digifred.ws;

import java.rmi.RemoteException;

import dorravio.nfse.digifred.utils.ParametrosDigifred;
import dorravio.util.UtilNf;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Cliente SOAP do webservice ABRASF 2.0 da Digifred.
 */
public class NfseProxy {

    /**
     * The flag is read on every call, so a change takes effect on the next request.
     */
    public Output recepcionarLoteRps(Input input) throws RemoteException {
        return chamar(input, ParametrosDigifred.WS_RECEPCIONAR_LOTE_MET,
                ParametrosDigifred.getUsarAmbienteHomologacao() ? ParametrosDigifred.URL_RECEPCIONAR_LOTE_TESTE : ParametrosDigifred.URL_RECEPCIONAR_LOTE);
    }

    public Output consultarLoteRps(Input input) throws RemoteException {
        return chamar(input, ParametrosDigifred.WS_CONSULTAR_LOTE_MET,
                ParametrosDigifred.getUsarAmbienteHomologacao() ? ParametrosDigifred.URL_CONSULTAR_LOTE_TESTE : ParametrosDigifred.URL_CONSULTAR_LOTE);
    }

    public Output cancelarNfse(Input input) throws RemoteException {
        return chamar(input, ParametrosDigifred.WS_CANCELAR_NFSE_MET,
                ParametrosDigifred.getUsarAmbienteHomologacao() ? ParametrosDigifred.URL_CANCELAR_NFSE_TESTE : ParametrosDigifred.URL_CANCELAR_NFSE);
    }

    private Output chamar(Input input, String metodo, String url) throws RemoteException {
        StringBuilder envelope = new StringBuilder();
        envelope.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfse=\"" + ParametrosDigifred.WS_NAMESPACE + "\">");
        envelope.append("<soapenv:Header/>");
        envelope.append("<soapenv:Body>");
        envelope.append("<nfse:" + metodo + ">");
        // Header and data are XML documents carried as text inside their elements, so they are
        // escaped; for example '<Cnpj>' goes out as '&lt;Cnpj&gt;'.
        envelope.append("<nfseCabecMsg>" + StringEscapeUtils.escapeXml10(input.getNfseCabecMsg()) + "</nfseCabecMsg>");
        envelope.append("<nfseDadosMsg>" + StringEscapeUtils.escapeXml10(input.getNfseDadosMsg()) + "</nfseDadosMsg>");
        envelope.append("</nfse:" + metodo + ">");
        envelope.append("</soapenv:Body>");
        envelope.append("</soapenv:Envelope>");

        String retorno = UtilNf.requestWs(envelope.toString(), url, metodo);
        // An empty response is not parsed and falls through to the exception.
        Document doc = retorno.equals("") ? null : UtilNf.xmlToDOM(retorno);
        // Only the first outputXML element is read, matched by tag name.
        Node output = doc == null ? null : doc.getElementsByTagName("outputXML").item(0);
        if (output == null) {
            // The raw response goes into the message, so the caller sees what came back.
            throw new RemoteException("Resposta invalida do webservice: " + retorno);
        }
        // getTextContent undoes the escaping, giving back the inner XML document as a string.
        return new Output(output.getTextContent());
    }
}
