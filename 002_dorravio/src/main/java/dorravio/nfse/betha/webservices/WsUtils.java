/*
 * Builds and posts two unsigned Betha queries, one for the processing status of a lote and one for
 * its result, each as a complete SOAP envelope sent through UtilNf.requestWs. The endpoint is
 * picked from the ParametrosBetha test flag at call time, and each method returns the raw response
 * text.
 */
package dorravio.nfse.betha.webservices;

import java.math.BigInteger;

import dorravio.nfse.betha.utils.ParametrosBetha;
import dorravio.util.UtilNf;

public class WsUtils {

	/**
	 * The provider is identified by both CNPJ and municipal registration. The values are
	 * concatenated into the XML as given, with no escaping, so they must be plain text without
	 * markup characters.
	 */
	public static String consultaSituacaoLote(String protocolo, String cnpj, String inscMunicipal) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\""+ParametrosBetha.WS_NAMESPACE+"\">");
		xml.append("<soapenv:Header/>");
		xml.append("<soapenv:Body>");
		xml.append("<e:ConsultarSituacaoLoteRpsEnvio>");				
		xml.append("<Prestador>");
		xml.append("<Cnpj>"+cnpj+"</Cnpj>");
		xml.append("<InscricaoMunicipal>"+inscMunicipal+"</InscricaoMunicipal>");
		xml.append("</Prestador>");
		xml.append("<Protocolo>"+protocolo+"</Protocolo>");
		xml.append("</e:ConsultarSituacaoLoteRpsEnvio>");			
		xml.append("</soapenv:Body>");
		xml.append("</soapenv:Envelope>");

		return UtilNf.requestWs(xml.toString(),ParametrosBetha.getUsarAmbienteTeste()? ParametrosBetha.URL_CONSULTAR_SITUACAO_LOTE_RPS_TESTE : ParametrosBetha.URL_CONSULTAR_SITUACAO_LOTE_RPS, ParametrosBetha.WS_CONSULTAR_SITUACAO_LOTE_MET);
	}

	/**
	 * Only the CNPJ identifies the provider here. The BigInteger protocol is written in decimal by
	 * string concatenation, so 12345 becomes <Protocolo>12345</Protocolo>, and a null protocol
	 * becomes the text null.
	 */
	public static String consultaLoteRps(BigInteger protocolo, String cnpj) throws Exception {	
		StringBuilder xmlConsulta = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlConsulta.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\""+ParametrosBetha.WS_NAMESPACE+"\">");
		xmlConsulta.append("<soapenv:Header/>");
		xmlConsulta.append("<soapenv:Body>");
		xmlConsulta.append("<e:ConsultarLoteRpsEnvio>");			
		xmlConsulta.append("<Prestador>");
		xmlConsulta.append("<Cnpj>"+cnpj+"</Cnpj>");
		xmlConsulta.append("</Prestador>");

		xmlConsulta.append("<Protocolo>"+protocolo+"</Protocolo>");
		xmlConsulta.append("</e:ConsultarLoteRpsEnvio>");
		xmlConsulta.append("</soapenv:Body>");
		xmlConsulta.append("</soapenv:Envelope>");

		return UtilNf.requestWs(xmlConsulta.toString(),ParametrosBetha.getUsarAmbienteTeste()? ParametrosBetha.URL_CONSULTAR_LOTE_RPS_TESTE : ParametrosBetha.URL_CONSULTAR_LOTE_RPS,ParametrosBetha.WS_CONSULTAR_LOTE_MET);
	}

}
