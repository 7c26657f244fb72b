package dorravio.nfse.digifred.utils;

/**
 * Parametros sobre o ambiente de conexão do webservice
 */
public class ParametrosDigifred {

    /**
     * Metodos e namespaces do webservice
     */
    public static final String WS_RECEPCIONAR_LOTE_MET = "RecepcionarLoteRpsRequest";
    public static final String WS_CANCELAR_NFSE_MET = "CancelarNfseRequest";
    public static final String WS_CONSULTAR_LOTE_MET = "ConsultarLoteRpsRequest";
    public static final String WS_NAMESPACE = "http://nfse.abrasf.org.br";
    public static final String WS_W3C = "http://www.w3.org/2001/XMLSchema";
    public static final String WS_ASSINATURA_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Static and shared by the whole process. It defaults to false, which means production, until
     * setUsarAmbienteHomologacao is called.
     */
    private static boolean usarAmbienteHomologacao;

    /**
     * Endereços dos webservices
     */
    public static final String URL_CANCELAR_NFSE_TESTE      = "https://sim.digifred.net.br/frederico_homolog/nfse/ws/principal/wsdl";
    public static final String URL_CONSULTAR_LOTE_TESTE     = "https://sim.digifred.net.br/frederico_homolog/nfse/ws/principal";
    public static final String URL_RECEPCIONAR_LOTE_TESTE   = "https://sim.digifred.net.br/frederico_homolog/nfse/ws/principal/wsdl";

    /**
     * Unlike the *_TESTE values, these are namespace-qualified operation identifiers rather than
     * host paths.
     */
    public static final String URL_CANCELAR_NFSE = "http://nfse.abrasf.org.br/CancelarNfse";
    public static final String URL_CONSULTAR_LOTE = "http://nfse.abrasf.org.br/ConsultarLoteRps";
    public static final String URL_RECEPCIONAR_LOTE = "http://nfse.abrasf.org.br/RecepcionarLoteRps";

    /**
     * @return Usar ambiente de web services de homologacao?
     */
    public static boolean getUsarAmbienteHomologacao() {
        return usarAmbienteHomologacao;
    }

    /**
     * Chamar usando "true" para ativar o uso do webservice de homologacao. Usar false em producao.
     * @param ambienteHomologacao true para usar o ambiente de homologacao
     */
    public static void setUsarAmbienteHomologacao(boolean ambienteHomologacao) {
        ParametrosDigifred.usarAmbienteHomologacao = ambienteHomologacao;
    }
}
