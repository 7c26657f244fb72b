package dorravio.nfse.digifred.utils;

import java.rmi.RemoteException;
import java.security.KeyStore;

import dorravio.nfse.digifred.ws.Input;
import dorravio.nfse.digifred.ws.NfseProxy;
import dorravio.nfse.digifred.ws.Output;
import dorravio.nfse.padraoabrasf.signature.ProcessSignPadraoAbrasf;
import dorravio.util.UtilNf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs and sends RPS lots and cancellation requests. Each call overwrites ultimoXmlAssinado, so a
 * caller should read it before reusing the instance.
 */
public class RecepcionarLoteDigifred {

    private String ultimoXmlAssinado;

    /**
     * Fixed version 2.00 header, sent as the header message on every call.
     */
    public static String getCabecalho() {
        return "<cabecalho xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" versao=\"2.00\" xsi:schemaLocation=\"http://www.abrasf.org.br/nfse.xsd nfse_v02.xsd \"><versaoDados>2.00</versaoDados></cabecalho>";
    }

    /**
     * Assina e envia o lote de RPS via webservice.
     * @return XML de retorno do webservice, ou vazio em caso de falha na chamada
     */
    public String enviarLoteWS(String xmlLoteNaoAssinado, Object itemCertificado, KeyStore ks, String senha) throws Exception {

        // Signing works over the serialized text, so whitespace is normalized first. For example,
        // "<a>\n  <b>" becomes "<a><b>". Runs of spaces inside text values are also collapsed to
        // one.
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\n", "");
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\r", "");

        while (xmlLoteNaoAssinado.indexOf("  ") > 0)
            xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("  ", " ");

        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("> <", "><");
        // Puts the namespace on each InfDeclaracaoPrestacaoServico, so it stays declared when an
        // Rps is serialized and signed on its own.
        xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("<InfDeclaracaoPrestacaoServico", "<InfDeclaracaoPrestacaoServico xmlns=\"http://www.abrasf.org.br/nfse.xsd\"");

        Document doc = UtilNf.xmlToDOM(xmlLoteNaoAssinado);

        // Busca o Id do lote
        String idLote = getNumeroLote(doc);

        // Gera lista de RPS assinadas
        StringBuilder sbListaRps = new StringBuilder();
        NodeList listaRps = doc.getElementsByTagName("Rps");
        for (int i = 0; i < listaRps.getLength(); i++) {
            Node rps = listaRps.item(i);
            // Only Rps elements directly under ListaRps are signed. The signed RPS are appended in
            // document order.
            if (rps.getParentNode().getNodeName().equals("ListaRps")) {
                String xmlRps = UtilNf.nodeToString(rps);
                sbListaRps.append(new ProcessSignPadraoAbrasf().assinarRps(xmlRps, ks, itemCertificado.toString(), "", null));
            }
        }

        // Monta a tag EnviarLoteRpsEnvio
        StringBuilder envioLote = new StringBuilder();
        envioLote.append("<EnviarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">");
        // The same idLote is the Id here and the reference passed to assinarLote, so the two must
        // stay equal.
        envioLote.append("<LoteRps xmlns=\"http://www.abrasf.org.br/nfse.xsd\" Id=\"" + idLote + "\" versao=\"2.00\">");
        // getElementsByTagName returns matches in document order, so the lot-level tags must
        // appear before any RPS that repeats them, such as CpfCnpj.
        envioLote.append((UtilNf.nodeToString(doc.getElementsByTagName("NumeroLote").item(0))));
        envioLote.append((UtilNf.nodeToString(doc.getElementsByTagName("CpfCnpj").item(0))));
        envioLote.append((UtilNf.nodeToString(doc.getElementsByTagName("InscricaoMunicipal").item(0))));
        envioLote.append((UtilNf.nodeToString(doc.getElementsByTagName("QuantidadeRps").item(0))));
        envioLote.append("<ListaRps>");
        envioLote.append(sbListaRps.toString());
        envioLote.append("</ListaRps></LoteRps></EnviarLoteRpsEnvio>");

        // Assina todo o lote
        String loteAssinado = new ProcessSignPadraoAbrasf().assinarLote(envioLote.toString(), ks, itemCertificado.toString(), "", idLote, "");

        String nfseDadosMsg = loteAssinado;

        String nfseCabecMsg = getCabecalho();

        String retornoWs = "";

        // Chama o webservice
        Input input = new Input(nfseCabecMsg, nfseDadosMsg);
        NfseProxy proxy = new NfseProxy();
        try {
            // On RemoteException the method returns "" but still records ultimoXmlAssinado. Other
            // exceptions propagate to the caller.
            Output output = proxy.recepcionarLoteRps(input);
            retornoWs = output.getOutputXML();
        } catch (RemoteException e) {
            e.printStackTrace(System.out);
        }

        // grava ultimo envio assinado para ser lido por quem chamou
        ultimoXmlAssinado = loteAssinado;

        return retornoWs;
    }

    /**
     * Assina e envia o pedido de cancelamento via webservice.
     * @return XML de retorno do webservice, ou vazio em caso de falha na chamada
     */
    public String enviarPedidoCancelamento(String xmlNaoAssinado, Object itemCertificado, KeyStore ks, String senha) throws Exception {

        xmlNaoAssinado = xmlNaoAssinado.replaceAll("\n", "");
        xmlNaoAssinado = xmlNaoAssinado.replaceAll("\r", "");

        while (xmlNaoAssinado.indexOf("  ") > 0)
            xmlNaoAssinado = xmlNaoAssinado.replaceAll("  ", " ");

        xmlNaoAssinado = xmlNaoAssinado.replaceAll("> <", "><");
        xmlNaoAssinado = xmlNaoAssinado.replaceAll("<InfPedidoCancelamento", "<InfPedidoCancelamento xmlns=\"http://www.abrasf.org.br/nfse.xsd\"");

        String id = getIdCanc(UtilNf.xmlToDOM(xmlNaoAssinado));

        Document doc = UtilNf.xmlToDOM(xmlNaoAssinado);

        // Only the first Pedido is signed, under the id read from InfPedidoCancelamento.
        Node infCanc = doc.getElementsByTagName("Pedido").item(0);
        String xmlAssinado = new ProcessSignPadraoAbrasf().assinarPedidoCancelamento(UtilNf.nodeToString(infCanc), ks, itemCertificado.toString(), "", id, "");

        // Monta a tag CancelarNfseEnvio
        StringBuilder envioCancelar = new StringBuilder();
        envioCancelar.append("<CancelarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">");
        envioCancelar.append(xmlAssinado);
        envioCancelar.append("</CancelarNfseEnvio>");

        String nfseDadosMsg = envioCancelar.toString();

        String nfseCabecMsg = getCabecalho();

        String retornoWs = "";

        // Chama o webservice
        Input input = new Input(nfseCabecMsg, nfseDadosMsg);
        NfseProxy proxy = new NfseProxy();
        try {
            Output output = proxy.cancelarNfse(input);
            retornoWs = output.getOutputXML();
        } catch (RemoteException e) {
            e.printStackTrace(System.out);
        }

        // grava ultimo cancelamento assinado para ser lido por quem chamou
        ultimoXmlAssinado = envioCancelar.toString();

        return retornoWs;
    }

    /**
     * Busca o Id do lote (primeiro atributo de LoteRps)
     */
    private String getNumeroLote(Document doc) {
        NodeList nodes = doc.getElementsByTagName("LoteRps");
        // Precondition: LoteRps exists and Id is the first entry in its attribute map. If LoteRps
        // is absent, item(0) is null and a NullPointerException is thrown.
        return nodes.item(0).getAttributes().item(0).getTextContent();
    }

    /**
     * Busca o Id do pedido de cancelamento (primeiro atributo de InfPedidoCancelamento)
     */
    private String getIdCanc(Document doc) {
        NodeList nodes = doc.getElementsByTagName("InfPedidoCancelamento");
        // Same precondition as getNumeroLote, applied to InfPedidoCancelamento.
        return nodes.item(0).getAttributes().item(0).getTextContent();
    }

    /**
     * Contem a ultima tentativa de operação do webservice, assinada. Poderá ser
     * salva em disco para conferencia sobre o que foi enviado ao webservice.
     */
    public String getUltimoXmlAssinado() {
        return ultimoXmlAssinado;
    }

    /**
     * Altera o ultimo XML assinado.
     */
    public void setUltimoXmlAssinado(String ultimoXmlAssinado) {
        this.ultimoXmlAssinado = ultimoXmlAssinado;
    }
}
