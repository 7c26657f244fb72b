package dorravio.nfse.betha.utils;

/**
 * Holds the Betha endpoints and namespaces. Each call site picks the test or production URL from
 * usarAmbienteTeste at the moment it sends the request.
 */
public class ParametrosBetha {

	/**
	 * Operation names passed as the third argument of UtilNf.requestWs, one for each service.
	 */
	public static final String WS_RECEPCIONAR_LOTE_MET = "#RecepcionarLoteRpsService";
	public static final String WS_CANCELAR_NFSE_MET = "#CancelarNEV01Service";
	public static final String WS_CONSULTAR_LOTE_MET = "#ConsultarLoteRpsService";
	public static final String WS_CONSULTAR_SITUACAO_LOTE_MET = "#ConsultarSituacaoLoteRpsService";

	/**
	 * Namespace bound to the prefix e in every envelope built in this package.
	 */
	public static final String WS_NAMESPACE = "http://www.betha.com.br/e-nota-contribuinte-ws";
	public static final String WS_ASSINATURA_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	public static final String WS_W3C = "http://www.w3.org/2001/XMLSchema-instance";
	
	/**
	 * Static, so one value is shared by the whole process. It is false by default, so requests go
	 * to production until setUsarAmbienteTeste(true) is called.
	 */
	private static boolean usarAmbienteTeste=false;

	/*URLs dos Webs Services Betha para ambiente de teste*/
	public static final String URL_RECEPCIONAR_LOTE_RPS_TESTE = "https://e-gov.betha.com.br/e-nota-contribuinte-test-ws/recepcionarLoteRps";
	public static final String URL_CONSULTAR_LOTE_RPS_TESTE = "https://e-gov.betha.com.br/e-nota-contribuinte-test-ws/consultarLoteRps";
	public static final String URL_CONSULTAR_SITUACAO_LOTE_RPS_TESTE = "https://e-gov.betha.com.br/e-nota-contribuinte-test-ws/consultarSituacaoLoteRps";
	public static final String URL_CANCELAR_NFSE_TESTE = "https://e-gov.betha.com.br/e-nota-contribuinte-test-ws/cancelarNfse";
	
	/*URLs dos Webs Services Betha para ambiente de produção*/
	public static final String URL_RECEPCIONAR_LOTE_RPS = "https://e-gov.betha.com.br/e-nota-contribuinte-ws/recepcionarLoteRps";
	public static final String URL_CONSULTAR_LOTE_RPS = "https://e-gov.betha.com.br/e-nota-contribuinte-ws/consultarLoteRps";
	public static final String URL_CONSULTAR_SITUACAO_LOTE_RPS = "https://e-gov.betha.com.br/e-nota-contribuinte-ws/consultarSituacaoLoteRps";
	public static final String URL_CANCELAR_NFSE = "https://e-gov.betha.com.br/e-nota-contribuinte-ws/cancelarNfse";

	/**
	 * Retorna um valor boolean indicando se serão utilizadas as URLs de teste 
	 * ou as URLs de produção dos Web Services Betha.
	 *
	 * @return  Se retornar true serão utilizadas as URLs de teste,
	 * se retornar false, serão utilizadas as URLs de produção.
	 */
	public static boolean getUsarAmbienteTeste() {
		return usarAmbienteTeste;
	}

	/**
	 * Indica se serão utilizadas as URLs de teste ou as URLs de produção
	 * dos Web Services Betha.
	 *
	 * @param ambienteTeste true para usar as URLs de teste, false para utilizar a URLs de produção.
	 */
	public static void setUsarAmbienteTeste(boolean ambienteTeste) {
		usarAmbienteTeste = ambienteTeste;
	}
}
