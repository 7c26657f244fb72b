/*
 * Holds the Infisc endpoint URLs and SOAP operation names, plus one static flag that chooses
 * between the test and production URLs for every request in the process.
 */
package dorravio.nfse.infisc;

public class ParametrosInfisc {

    /**
     * Defaults to false, so the production URL is used unless setUsarAmbienteTeste(true) has been
     * called.
     */
    private static boolean usarAmbienteTeste;

    public static final String URL_SERVICOS_TESTE    = "http://homol.farroupilha.infisc.com.br/portal/Servicos?wsdl";

    public static final String URL_SERVICOS_PRODUCAO = "https://dmse.farroupilha.rs.gov.br/portal/Servicos?wsdl";

    public static final String WS_ENVIAR_LOTE   = "enviarLoteNotas";
    public static final String WS_CONSULTAR_LOTE   = "obterCriticaLote";
    public static final String WS_CANCELAR_LOTE  = "anularNotaFiscal";

    public static boolean getUsarAmbienteTeste() {
        return usarAmbienteTeste;
    }

    public static void setUsarAmbienteTeste(boolean ambienteTeste) {
        usarAmbienteTeste = ambienteTeste;
    }
}
