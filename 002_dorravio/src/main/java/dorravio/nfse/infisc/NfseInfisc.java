/*
 * Runs one Infisc NFS-e operation chosen on the command line: loadParams checks and stores the
 * arguments, and run then sends a lote, queries a lote by protocol or cancels a note through
 * RecepcionarLoteRpsInfisc. Send and cancel load the certificates first and pass the selected item
 * and key store on for signing. Each branch takes the SOAP 'return' text when the reply holds the
 * operation's response element, strips line breaks and blank runs, unescapes entities and writes
 * the result to the output file. loadParams must run first, because it fills these fields and sets
 * the shared test-environment flag.
 */
package dorravio.nfse.infisc;

import java.math.BigInteger;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;
import dorravio.nfse.signature.ListaCertificados;
import dorravio.util.UtilNf;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NfseInfisc extends NfseBase implements NfseItf {
    /**
     * cnpj is read for both query and cancel; protocolo only for query, where it must parse as a
     * long.
     */
    private String cnpj, protocolo;
    private String chaveNfse;
    /**
     * Set only for CANCELAR, when the 'nocert' parameter is present.
     */
    private boolean ocultarSolicitacaoCertificado = false;

    @Override
    public void run() {
        switch (getOperacao()) {
            case ENVIAR:
                try {
                    String xml = readFileAsString(getNomeArquivoEntrada());

                    ListaCertificados certs = new ListaCertificados();
                    // Certificate selection must finish before the combo's selected item is read
                    // on the next call.
                    selecionarCertificado(certs);

                    RecepcionarLoteRpsInfisc loterps = new RecepcionarLoteRpsInfisc();
                    String retorno = loterps.enviarLoteWS(xml,certs.getComboCert().getModel().getSelectedItem(), certs.getKs(),"");

                    // The result is only unwrapped when the response tag appears past index 0;
                    // otherwise the raw response is kept and cleaned as it is.
                    if (retorno.indexOf("ns1:enviarLoteNotasResponse") > 0) {
                        Document ret = UtilNf.xmlToDOM(retorno);
                        Node node = ret.getElementsByTagName("return").item(0);
                        retorno = node.getTextContent();
                    }

                    // Cleanup shared by all three branches, for example "<a>\n   <b>" becomes "<a>
                    // <b>", then "<a> <b>" after the loop, then "<a><b>".
                    retorno = retorno.replaceAll("\n", "");
                    retorno = retorno.replaceAll("\r", "");
                    while (retorno.indexOf("  ") > 0) {
                        retorno = retorno.replaceAll("  ", " ");
                    }
                    retorno = retorno.replaceAll("> <", "><");

                    // unescapeXml turns entities such as &lt; back into markup, so the file holds
                    // the returned XML itself rather than escaped text.
                    UtilNf.saveStringToFile(StringEscapeUtils.unescapeXml(retorno), this.getNomeArquivoSaida());
                } catch (Exception ex) {
                    // A failed send only prints the stack trace, and no output file is written,
                    // unlike the other two branches.
                    ex.printStackTrace();
                }

                break;

            case CONSULTAR:
                try {


               RecepcionarLoteRpsInfisc consultalote = new  RecepcionarLoteRpsInfisc();
               // A protocolo that is not numeric throws NumberFormatException here, which ends up
               // in the catch below.
               String retorno = consultalote.ConsultarLote(BigInteger.valueOf(Long.parseLong(protocolo)), cnpj);

               if(retorno.indexOf("ns1:obterCriticaLoteResponse")>0) {
                Document ret = UtilNf.xmlToDOM(retorno);
                Node node = ret.getElementsByTagName("return").item(0);
                retorno = node.getTextContent();
               }

               retorno = retorno.replaceAll("\n", "");
               retorno = retorno.replaceAll("\r", "");

               while(retorno.indexOf("  ") > 0) {
                retorno = retorno.replaceAll("  ", " ");
               }

               retorno = retorno.replaceAll("> <", "><");

               UtilNf.saveStringToFile(StringEscapeUtils.unescapeXml(retorno), this.getNomeArquivoSaida());


                } catch (Exception ex) {
                    // Failures are written through gravarRetornoEnviarFake with the exception
                    // message, so the caller still gets an output.
                    gravarRetornoEnviarFake("Erro ao consultar: " + ex.getMessage());
                }

                break;

            case CANCELAR:
                try {
                    // carrega os certificados
                    ListaCertificados certs = new ListaCertificados();

                    // seleciona o certificado
                    if ((ocultarSolicitacaoCertificado == false) || (certs.getCertificadoMemorizado().equals(""))) {
                        selecionarCertificado(certs);
                    }

                    RecepcionarLoteRpsInfisc cancelarNota = new RecepcionarLoteRpsInfisc();
                    String retorno = cancelarNota.CancelarNfse(cnpj, chaveNfse,certs.getComboCert().getModel().getSelectedItem(), certs.getKs());

                    if (retorno.indexOf("ns1:anularNotaFiscalResponse") > 0) {
                        Document ret = UtilNf.xmlToDOM(retorno);
                        Node node = ret.getElementsByTagName("return").item(0);
                        retorno = node.getTextContent();
                    }

                    retorno = retorno.replaceAll("\n", "");
                    retorno = retorno.replaceAll("\r", "");

                    while (retorno.indexOf("  ") > 0) {
                        retorno = retorno.replaceAll("  ", " ");
                    }

                    retorno = retorno.replaceAll("> <", "><");

                    UtilNf.saveStringToFile(StringEscapeUtils.unescapeXml(retorno), this.getNomeArquivoSaida());
                } catch (Exception ex) {
                    gravarRetornoEnviarFake("Erro ao consultar: " + ex.getMessage());
                }
                break;

        }
    }

    @Override
    public boolean loadParams(String[] args) {

        if (!super.loadParams(args)) {
            return false;
        }

        // Any value other than "teste", including a missing parameter, selects production; the
        // flag is static and read by every RecepcionarLoteRpsInfisc call.
        ParametrosInfisc.setUsarAmbienteTeste(findParam(args, "amb:").equals("teste"));

        switch (operacao) {


            case CONSULTAR:
                // An empty result from findParam counts as missing and stops validation with an
                // error message. ENVIAR has no case and needs only the base parameters.
                cnpj = findParam(args, "cnpj:");
                if (cnpj.equals("")) {
                    erros.append("Parametro 'cnpj:' nao encontrado ou invalido.\n");
                    return false;
                }
                protocolo = findParam(args, "prot:");
                if (protocolo.equals("")) {
                    erros.append("Parametro 'prot:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;


                case CANCELAR:
                ocultarSolicitacaoCertificado = !(findParam(args, "nocert").equals(""));
                cnpj = findParam(args, "cnpj:");
                if (cnpj.equals("")) {
                    erros.append("Parametro 'cnpj:' nao encontrado ou invalido.\n");
                    return false;
                }
                chaveNfse = findParam(args, "chaveNfse:");
                if (chaveNfse .equals("")) {
                    erros.append("Parametro 'chaveNfse:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

        }

        return true;
    }
}
