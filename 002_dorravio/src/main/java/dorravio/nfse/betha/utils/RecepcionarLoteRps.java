/*
 * Signs and sends an RPS lote and a cancellation request to the Betha web services over SOAP. Each
 * public method flattens the incoming XML, parses it, signs parts of it with ProcessSign, wraps
 * the signed XML in a SOAP envelope and posts it with UtilNf.requestWs. The URL comes from the
 * ParametrosBetha test flag. The last signed XML, without its envelope, is kept in
 * ultimoXmlAssinado and replaced on every call, so an instance should serve one call at a time.
 */
package dorravio.nfse.betha.utils;

import java.security.KeyStore;

import dorravio.nfse.betha.signature.ProcessSign;
import dorravio.util.UtilNf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecepcionarLoteRps {

	/**
	 * Signed XML of the most recent lote or cancellation, without the SOAP envelope; null until a
	 * send method has reached its signing step.
	 */
	private String ultimoXmlAssinado;

	/**
	 * Returns the raw response text of the web service. Each Rps is signed on its own, then the
	 * rebuilt lote is signed as a whole; the string form of obj is passed to both signing calls.
	 */
	public String enviarLoteWS(String xmlLoteNaoAssinado, Object obj, KeyStore ks, String senha) throws Exception {
		// Removes line breaks and shrinks runs of spaces to one, so whitespace between tags
		// becomes "> <" and is then dropped entirely.
		xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\n", "");
		xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("\r", "");
		while (xmlLoteNaoAssinado.indexOf("  ") > 0) {
			xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("  ", " ");
		}
		xmlLoteNaoAssinado = xmlLoteNaoAssinado.replaceAll("> <", "><");

		Document doc = UtilNf.xmlToDOM(xmlLoteNaoAssinado);
		// Read from the first attribute of the first LoteRps element, so that element should carry
		// only its id, as in <LoteRps id="L1"> giving L1.
		String idLote = getNumeroLote(doc);

		StringBuilder sbListaRps = new StringBuilder();
		NodeList listaRps = doc.getElementsByTagName("Rps");
		Node rps;
		// Rps elements are signed in document order and concatenated, so ListaRps keeps the input
		// order; with no Rps the list is sent empty.
		for (int i = 0; i < listaRps.getLength(); i++) {
			rps = listaRps.item(i);			
			String xmlRps = UtilNf.nodeToString(rps);
			sbListaRps.append(new ProcessSign().assinarRps(xmlRps,ks,obj.toString(),"",null));
		}

		StringBuilder envioLote = new StringBuilder();	
		envioLote.append("<e:EnviarLoteRpsEnvio xmlns:e=\""+ParametrosBetha.WS_NAMESPACE+"\">");
		envioLote.append("<LoteRps id=\""+idLote+"\">");				
		// getElementsByTagName searches the whole document and takes the first match, so these
		// header elements must come before any element of the same name inside an Rps.
		envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("NumeroLote").item(0)));
		envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("Cnpj").item(0)));
		envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("InscricaoMunicipal").item(0)));
		envioLote.append(UtilNf.nodeToString(doc.getElementsByTagName("QuantidadeRps").item(0)));
		envioLote.append("<ListaRps>");								
		envioLote.append(sbListaRps.toString());				
		envioLote.append("</ListaRps>");
		envioLote.append("</LoteRps>");
		envioLote.append("</e:EnviarLoteRpsEnvio>");						

		String loteAssinado = new ProcessSign().assinarLote(envioLote.toString(),ks,obj.toString(),"",idLote,"");		
	
		// Stored before the request, so the signed lote stays available even if the web-service
		// call throws.
		ultimoXmlAssinado = loteAssinado;
		
		StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		envelope.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\""+ParametrosBetha.WS_NAMESPACE+"\">");
		envelope.append("<soapenv:Header/>");
		envelope.append("<soapenv:Body>");
		envelope.append(loteAssinado);
		envelope.append("</soapenv:Body>");
		envelope.append("</soapenv:Envelope>");

		// The test flag is read at call time, so changing it affects the next send.
		String retornoWs = UtilNf.requestWs(envelope.toString(),ParametrosBetha.getUsarAmbienteTeste()? ParametrosBetha.URL_RECEPCIONAR_LOTE_RPS_TESTE:ParametrosBetha.URL_RECEPCIONAR_LOTE_RPS,ParametrosBetha.WS_RECEPCIONAR_LOTE_MET);		
		return retornoWs;
	}

	/**
	 * Signs only the first Pedido element, using the id taken from InfPedidoCancelamento, then
	 * posts it inside CancelarNfseEnvio; returns the raw response text.
	 */
	public String enviarPedidoCancelamento(String xmlNaoAssinado, Object obj,KeyStore ks, String senha) throws Exception {
		xmlNaoAssinado = xmlNaoAssinado.replaceAll("\n", "");
		xmlNaoAssinado = xmlNaoAssinado.replaceAll("\r", "");
		while (xmlNaoAssinado.indexOf("  ") > 0) {
			xmlNaoAssinado = xmlNaoAssinado.replaceAll("  ", " ");
		}
		xmlNaoAssinado = xmlNaoAssinado.replaceAll("> <", "><");
		// The text is parsed twice, once for the id and once for the node to sign; the id is the
		// first attribute of the first InfPedidoCancelamento.
		String id = getIdCanc(UtilNf.xmlToDOM(xmlNaoAssinado));

		Document doc = UtilNf.xmlToDOM(xmlNaoAssinado);
		Node infCanc = doc.getElementsByTagName("Pedido").item(0);
		String xmlAssinado = new ProcessSign().assinarPedidoCancelamento(UtilNf.nodeToString(infCanc),ks,obj.toString(),"",id,"");
		ultimoXmlAssinado = xmlAssinado;

		StringBuilder envio = new StringBuilder();
		// The e prefix is not declared in this fragment; it resolves only because the envelope
		// built below declares it.
		envio.append("<e:CancelarNfseEnvio>");
		envio.append(xmlAssinado);
		envio.append("</e:CancelarNfseEnvio>");

		StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		envelope.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\""+ParametrosBetha.WS_NAMESPACE+"\">");
		envelope.append("<soapenv:Header/>");
		envelope.append("<soapenv:Body>");
		envelope.append(envio.toString());
		envelope.append("</soapenv:Body>");
		envelope.append("</soapenv:Envelope>");

		String retornoWs = UtilNf.requestWs(envelope.toString(), ParametrosBetha.getUsarAmbienteTeste()? ParametrosBetha.URL_CANCELAR_NFSE_TESTE : ParametrosBetha.URL_CANCELAR_NFSE,ParametrosBetha.WS_CANCELAR_NFSE_MET);	
		return retornoWs;
	}	

	/**
	 * A missing LoteRps, or one with no attributes, makes item(0) return null, and the chained
	 * call then throws a NullPointerException.
	 */
	private String getNumeroLote(Document doc) {
		NodeList nodes = doc.getElementsByTagName("LoteRps");
		return nodes.item(0).getAttributes().item(0).getTextContent();		
	}

	private String getIdCanc(Document doc) {
		NodeList nodes = doc.getElementsByTagName("InfPedidoCancelamento");
		return nodes.item(0).getAttributes().item(0).getTextContent();
	}

	/**
	 * @return the ultimoXmlAssinado
	 */
	public String getUltimoXmlAssinado() {
		return ultimoXmlAssinado;
	}

	/**
	 * @param ultimoXmlAssinado the ultimoXmlAssinado to set
	 */
	public void setUltimoXmlAssinado(String ultimoXmlAssinado) {
		this.ultimoXmlAssinado = ultimoXmlAssinado;
	}

}
