/*
 * Holds service address templates, each with a %s host prefix, and fills them in for one
 * municipality during construction. Four of the address fields are static, so every instance and
 * any code reading them through the class share them. The rest belong to each instance. The
 * test-environment flag changes the prefix before formatting.
 */
package dorravio.nfse.tecnosistemas;

/**
 * Parâmetro variável para geração de NFSe e homologação.
 */
public class ParametrosTecnosistemas {

    /**
     * The static templates are overwritten in place. Once the first instance formats them they
     * contain no %s, so later instances leave them unchanged, still holding the first
     * municipality.
     */
    public static String URL_CANCELAMENTO = "http://%s.nfse-tecnos.com.br:9098"; // CANCELAR NFSe
    public static String URL_CONSULTA_LOTE = "http://%s.nfse-tecnos.com.br:9097"; // ConsultarLoteRps
    public String URL_NFSE_POR_FAIXA = "http://%s.nfse-tecnos.com.br:9096";
    public String URL_NFSE_POR_RPS = "http://%s.nfse-tecnos.com.br:9095"; // CONSULTAR NFSe POR RPS
    public String URL_NFSE_PRESTADOS = "http://%s.nfse-tecnos.com.br:9094";
    public String URL_NFSE_TOMADOS = "http://%s.nfse-tecnos.com.br:9093";
    public String URL_NFSE_LIVRO = "http://%s.nfse-tecnos.com.br:9092";
    public static String URL_ENVIO_LOTE_RPS = "http://%s.nfse-tecnos.com.br:9091"; // EnviarLoteRPS
    public String URL_DOCUMENTOS_LIVRO_MENSAL = "http://%s.nfse-tecnos.com.br:9088";
    public final static String WS_NAMESPACE = "http://www.abrasf.org.br/nfse.xsd";

    private boolean ambienteTeste = true;
    private String municipio = "";

    public ParametrosTecnosistemas(String municipio, boolean usarAmbienteTeste) {
        this.municipio = municipio;
        System.out.println("municipio: " + municipio);
        this.ambienteTeste = usarAmbienteTeste;
        atualizarEnderecos();
    }

    /**
     * This runs once, from the constructor. Calling setAmbienteTeste afterwards changes only the
     * flag, not the addresses.
     */
    private void atualizarEnderecos() {
        if (this.ambienteTeste == true) {
            // municipio needs at least three characters, or substring throws
            // StringIndexOutOfBoundsException. For example, joinville becomes homologajoi.
            this.municipio = "homologa" + this.municipio.substring(0, 3);
            System.out.println("Ambiente de teste ");
        }
        ParametrosTecnosistemas.URL_CANCELAMENTO = String.format(ParametrosTecnosistemas.URL_CANCELAMENTO, this.municipio);
        ParametrosTecnosistemas.URL_CONSULTA_LOTE = String.format(ParametrosTecnosistemas.URL_CONSULTA_LOTE, this.municipio);
        URL_DOCUMENTOS_LIVRO_MENSAL = String.format(URL_DOCUMENTOS_LIVRO_MENSAL, this.municipio);
        ParametrosTecnosistemas.URL_ENVIO_LOTE_RPS = String.format(ParametrosTecnosistemas.URL_ENVIO_LOTE_RPS, this.municipio);
        URL_NFSE_LIVRO = String.format(URL_NFSE_LIVRO, this.municipio);
        URL_NFSE_POR_FAIXA = String.format(URL_NFSE_POR_FAIXA, this.municipio);
        URL_NFSE_POR_RPS = String.format(URL_NFSE_POR_RPS, this.municipio);
        URL_NFSE_PRESTADOS = String.format(URL_NFSE_PRESTADOS, this.municipio);
        URL_NFSE_TOMADOS = String.format(URL_NFSE_TOMADOS, this.municipio);
    }

    /**
     * @return the usarAmbienteTeste
     */
    public boolean isAmbienteTeste() {
        return ambienteTeste;
    }

    /**
     * @param usarAmbienteTeste the usarAmbienteTeste to set
     */
    public void setAmbienteTeste(boolean usarAmbienteTeste) {
        // This changes only the flag. The addresses formatted in the constructor stay as they are.
        this.ambienteTeste = usarAmbienteTeste;
    }

}
