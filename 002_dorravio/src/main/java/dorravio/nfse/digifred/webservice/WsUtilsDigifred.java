package dorravio.nfse.digifred.webservice;

import dorravio.nfse.digifred.utils.RecepcionarLoteDigifred;
import dorravio.nfse.digifred.ws.Input;
import dorravio.nfse.digifred.ws.NfseProxy;

public class WsUtilsDigifred {

    /**
     * Consulta o lote de RPS pelo protocolo e CNPJ do prestador.
     * @return XML de retorno do webservice
     */
    public static String consultaLoteRps(String protocolo, String cnpj) throws Exception {
        // cnpj and protocolo are inserted as given. The whole document is escaped later, when
        // NfseProxy puts it into the SOAP envelope.
        StringBuilder xml = new StringBuilder();
        xml.append("<ConsultarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">");
        xml.append("<Prestador><CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj></Prestador>");
        xml.append("<Protocolo>" + protocolo + "</Protocolo>");
        xml.append("</ConsultarLoteRpsEnvio>");

        // The reply is the unescaped XML text of outputXML.
        return new NfseProxy().consultarLoteRps(new Input(RecepcionarLoteDigifred.getCabecalho(), xml.toString())).getOutputXML();
    }
}
