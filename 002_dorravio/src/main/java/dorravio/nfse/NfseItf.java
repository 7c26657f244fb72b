/*
 * Declares the run, fallback-response and argument-parsing operations each provider implements.
 */
package dorravio.nfse;

public interface NfseItf {

    public void run();

    public void gravarRetornoEnviarFake(String mensagem);

    public void gravarRetornoCancelarFake(String mensagem);

    public boolean loadParams(String[] args);

}
