/*
 * Sends an NFS-e input file to a remote import service as a multipart HTTP upload and saves the
 * service's text reply to the output file. loadParams runs the base checks first and then, for the
 * send operation, requires login, senha and cidade, so run should follow a successful loadParams.
 * run posts those three values with the input file, reads the reply as ISO-8859-1 and writes it
 * out. Consult and cancel do nothing here.
 */
package dorravio.nfse.ipm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import dorravio.nfse.NfseBase;
import dorravio.nfse.NfseItf;
import dorravio.util.ClientHttpRequest;
import dorravio.util.UtilNf;

public class NfseIpm extends NfseBase implements NfseItf {

    /**
     * These fields stay empty until loadParams or the setters fill them. loadParams treats an
     * empty result as missing.
     */
    private String login = "";
    private String senha = "";
    private String cidade = "";

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }



    @Override
    public void run() {
        switch (getOperacao()) {
            case ENVIAR:
                // Seta os parametros
                try {
                    URL url = new URL("https://www.nfs-e.net/datacenter/include/nfw/importa_nfw/nfw_import_upload.php?eletron=1");
                    ClientHttpRequest http = new ClientHttpRequest(url);
                    http.setParameter("login", login);
                    http.setParameter("senha", senha);
                    http.setParameter("cidade", cidade);
                    // The input file goes in the multipart field f1. Its path comes from the base
                    // class.
                    http.setParameter("f1", new File(getNomeArquivoEntrada()));
                    BufferedReader retornoWs = new BufferedReader(new InputStreamReader(http.post(), "ISO-8859-1"));
                    StringBuilder retorno = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the saved reply is the whole response joined
                    // into one line.
                    while ((line = retornoWs.readLine()) != null) {
                        retorno.append(line);
                    }
                    UtilNf.saveStringToFile(retorno.toString(), getNomeArquivoSaida());
                } catch (IOException ex) {
                    // On a network or file error the trace is printed and no output file is
                    // written. run returns nothing, so nothing else reports the failure.
                    ex.printStackTrace();
                }
                break;
            case CONSULTAR:
                break;
            case CANCELAR:
                break;
        }
    }

   @Override
    public boolean loadParams(String[] args) {
        if (!super.loadParams(args)) {
            return false;
        }
        // Only send needs credentials. Consult and cancel reach the final return true with no
        // extra checks.
        switch (operacao) {
            case ENVIAR:
                login = findParam(args, "login:");
                // Checks stop at the first missing or empty value, so erros gets exactly one
                // message.
                if (login.equals("")) {
                    erros.append("Parametro 'login:' nao encontrado ou invalido.\n");
                    return false;
                }
                senha = findParam(args, "senha:");
                if (senha.equals("")) {
                    erros.append("Parametro 'senha:' nao encontrado ou invalido.\n");
                    return false;
                }
                cidade = findParam(args, "cidade:");
                if (cidade.equals("")) {
                    erros.append("Parametro 'cidade:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;
            case CANCELAR:
                break;
        }
        return true;
    }

}
