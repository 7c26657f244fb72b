package dorravio.nfse.digifred.ws;

/**
 * Saida das operacoes do webservice ABRASF 2.0.
 */
public class Output {

    /**
     * This is the text of the outputXML element, already unescaped.
     */
    private final String outputXML;

    public Output(String outputXML) {
        this.outputXML = outputXML;
    }

    public String getOutputXML() {
        return outputXML;
    }
}
