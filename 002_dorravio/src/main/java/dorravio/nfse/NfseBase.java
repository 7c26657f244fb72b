/*
 * Shared base for the provider classes: parses the command-line arguments common to every
 * provider, keeps the selected operation and the input and output file paths, and offers file
 * reading, file writing and a certificate selection dialog. Subclasses call loadParams first and
 * then check their own arguments, and run later reads the fields it filled. run and the two
 * fake-response writers are empty here and are overridden per provider. Error messages accumulate
 * in a shared StringBuilder that the caller prints when loadParams returns false.
 */
package dorravio.nfse;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import dorravio.nfse.signature.ListaCertificados;
import dorravio.util.Operacao;

public class NfseBase implements NfseItf, Runnable {

    protected Operacao operacao;

    protected String nomeArquivoEntrada = "";
    protected String nomeArquivoSaida = "";

    /**
     * Each failed check appends one line ending in a newline; getErros returns this builder
     * itself, so callers see later appends.
     */
    protected StringBuilder erros = new StringBuilder();

    public StringBuilder getErros() {
        return erros;
    }

    public String getNomeArquivoEntrada() {
        return nomeArquivoEntrada;
    }

    public void setNomeArquivoEntrada(String nomeArquivoEntrada) {
        this.nomeArquivoEntrada = nomeArquivoEntrada;
    }

    public String getNomeArquivoSaida() {
        return nomeArquivoSaida;
    }

    public void setNomeArquivoSaida(String nomeArquivoSaida) {
        this.nomeArquivoSaida = nomeArquivoSaida;
    }

    public Operacao getOperacao() {
        return operacao;
    }
    
    public void setOperacao(Operacao operacao) {
        this.operacao = operacao;
    }

    @Override
    public void run() {
    }

    @Override
    public void gravarRetornoEnviarFake(String mensagem) {
    }

    @Override
    public void gravarRetornoCancelarFake(String mensagem) {
    }

    @Override
    public boolean loadParams(String[] args) {
        // Operation names are matched case-insensitively, so "oper:enviar" selects ENVIAR.
        String op = findParam(args, "oper:").toUpperCase();
        if (!Operacao.isValidItem(op)) {
            erros.append("Parametro 'oper:' nao encontrado ou invalido.\n");
            return false;
        }
        operacao = Operacao.valueOf(op);

        switch (operacao) {
            case ENVIAR:

                nomeArquivoEntrada = findParam(args, "xml:");
                if (nomeArquivoEntrada.equals("")) {
                    erros.append("Parametro 'xml:' nao encontrado ou invalido.\n");
                    return false;
                }

                // When "out:" is absent the response goes beside the input with a "resp_" prefix,
                // e.g. "xml:/tmp/lote.xml" gives "/tmp/resp_lote.xml"; an input with no directory
                // gives just "resp_lote.xml".
                nomeArquivoSaida = findParam(args, "out:");
                if (nomeArquivoSaida.equals("") && !nomeArquivoEntrada.equals("")) {
                    nomeArquivoSaida = new File(new File(nomeArquivoEntrada).getParentFile(), "resp_" + new File(nomeArquivoEntrada).getName()).getPath();
                }
                if (nomeArquivoSaida.equals("")) {
                    erros.append("Parametro 'out:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

            case CONSULTAR:
                // Querying reads no input file, so only the output path is required.
                nomeArquivoSaida = findParam(args, "out:");
                if (nomeArquivoSaida.equals("")) {
                    erros.append("Parametro 'out:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

            case CANCELAR:
                // Cancelling needs the request file and derives the default output path the same
                // way as sending.
                nomeArquivoEntrada = findParam(args, "xml:");
                if (nomeArquivoEntrada.equals("")) {
                    erros.append("Parametro 'xml:' nao encontrado ou invalido.\n");
                    return false;
                }

                nomeArquivoSaida = findParam(args, "out:");
                if (nomeArquivoSaida.equals("") && !nomeArquivoEntrada.equals("")) {
                    nomeArquivoSaida = new File(new File(nomeArquivoEntrada).getParentFile(), "resp_" + new File(nomeArquivoEntrada).getName()).getPath();
                }
                if (nomeArquivoSaida.equals("")) {
                    erros.append("Parametro 'out:' nao encontrado ou invalido.\n");
                    return false;
                }
                break;

        }

        return true;
    }

    protected String readFileAsString(String filePath) throws IOException {
        // Buffer is sized from the file length taken before opening, and the bytes are decoded
        // with the platform default charset.
        byte[] buffer = new byte[(int) new File(filePath).length()];
        BufferedInputStream f = null;
        try {
            f = new BufferedInputStream(new FileInputStream(filePath));
            f.read(buffer);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return new String(buffer);
    }

    protected void saveToFile(String xml, String filePath) {
        // try-with-resources closes the writer; the file is overwritten in the platform default
        // charset, and an IOException is only logged, so callers see no failure.
        try ( BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)))) {
            writer.write(xml);
        } catch (IOException ex) {
            Logger.getLogger(NfseBase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the text after the first colon of the first argument starting with param, or an
     * empty string when none does; e.g. "xml:C:\notas\lote.xml" yields "C:\notas\lote.xml". An
     * argument that starts with param but has no colon comes back whole.
     */
    public static String findParam(String[] args, String param) {
        String temp;
        for (int i = 0; i < args.length; i++) {
            temp = args[i];
            if (temp.startsWith(param)) {
                return temp.substring(temp.indexOf(":") + 1);
            }
        }
        return "";
    }
    
    /**
     * Exibe mensagem solicita certificado digital
     * @param certs lista de certificados disponiveis
     */
    public void selecionarCertificado(ListaCertificados certs) {
        JCheckBox chkMemorizar = new JCheckBox("Memorizar este certificado.");
        // The remember box starts ticked when the combo already has a selection past index 0.
        chkMemorizar.setSelected(certs.getComboCert().getSelectedIndex() > 0);
        JComponent[] inputs = new JComponent[]{
            new JLabel("Escolha um certificado:"),
            certs.getComboCert(),
            chkMemorizar
        };
        // Plain dialog with OK and Cancel buttons; it returns 0 for OK, 2 for Cancel and -1 when
        // the window is closed.
        int opcao = JOptionPane.showOptionDialog(
                null,
                inputs,
                "Certificado digital",
                JOptionPane.OK_CANCEL_OPTION,
                -1,
                null,
                null,
                null);
        // Cancelling or closing writes the fake response for the current operation to the output
        // file and ends the process, so callers never continue without a certificate.
        if (opcao == -1 || opcao == JOptionPane.CANCEL_OPTION) {
            if (operacao.equals(Operacao.CANCELAR)) {
                gravarRetornoCancelarFake("Operação cancelada pelo usuário.");
            } else {
                gravarRetornoEnviarFake("Operação cancelada pelo usuário.");
            }
            System.exit(0);
        }
        // Reached only after OK; the remember choice is handed to the certificate list.
        certs.memorizarCertificado(chkMemorizar.isSelected());
    }

}
