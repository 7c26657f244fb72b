/*
 * Runs the DorraVio operations end to end against a local server and checks the response files
 * written to a temporary folder. Each run goes through the private loadParams and then calls run
 * on the NfseBase it creates. A background thread answers the certificate dialog. Tests run in
 * name order: ipmEnviar and parametrosFaltando first, then t1 to t9 and u1 to u3. Each later test
 * reads the protocol, number, lot or key that an earlier one stored in static fields, so one
 * failure breaks the tests after it.
 */
package dorravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dorravio.nfse.NfseBase;
import dorravio.nfse.tecnosistemas.ParametrosTecnosistemas;
import stubs.Servidor;

/**
 * Os trabalhos do DorraVio como o programa os junta (loadParams cria a classe do provedor, depois run),
 * contra o servidor substituto que stubs/run prepara. O dialogo do certificado e respondido como uma pessoa:
 * escolhe o certificado, marca Memorizar e clica OK.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DorraVioTest {

    /**
     * Example files, read relative to the working directory; exemplo copies them into pasta before
     * use.
     */
    static final String EXEMPLOS = "../stubs/exemplos/";
    /**
     * Incremented each time the dialog is found showing; t3 compares it before and after its run.
     */
    static final AtomicInteger DIALOGOS = new AtomicInteger();
    static File pasta;

    @BeforeClass
    public static void responderDialogoCertificado() throws Exception {
        // Created once for the whole class, so later tests still see earlier files; names reused
        // across tests, such as consulta.xml, are overwritten.
        pasta = Files.createTempDirectory("dorravio").toFile();
        // Polls every 200 ms for a showing JDialog titled 'Certificado digital' and answers it
        // through invokeAndWait, because Swing components must be changed on the event thread. The
        // thread is a daemon and ends when interrupted.
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && "Certificado digital".equals(((JDialog) w).getTitle())) {
                        DIALOGOS.incrementAndGet();
                        try {
                            SwingUtilities.invokeAndWait(() -> responder(w));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first walk: every combo box gets the item empresa, every check box is ticked, and the
     * OK button is clicked. The return stops only the current level; outer levels go on with their
     * remaining children.
     */
    private static void responder(Container c) {
        for (Component filho : c.getComponents()) {
            if (filho instanceof JComboBox) {
                ((JComboBox<?>) filho).setSelectedItem("empresa");
            } else if (filho instanceof JCheckBox) {
                ((JCheckBox) filho).setSelected(true);
            } else if (filho instanceof JButton && ((JButton) filho).getText().equals("OK")) {
                ((JButton) filho).doClick();
                return;
            } else if (filho instanceof Container) {
                responder((Container) filho);
            }
        }
    }

    /** DorraVio.loadParams e, se aceitos os parametros, run da NFS-e criada; devolve o que foi impresso. */
    static String executar(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try {
            // loadParams is private static and takes String[]. The (Object) cast passes args as
            // that one argument instead of spreading it as varargs. When it returns false nothing
            // runs, and only what it printed is returned.
            Method loadParams = DorraVio.class.getDeclaredMethod("loadParams", String[].class);
            loadParams.setAccessible(true);
            if ((Boolean) loadParams.invoke(null, (Object) args)) {
                // The NfseBase that loadParams stored in the static field nfse is run directly.
                Field nfse = DorraVio.class.getDeclaredField("nfse");
                nfse.setAccessible(true);
                ((NfseBase) nfse.get(null)).run();
            }
        } finally {
            System.setOut(original);
        }
        return saida.toString("UTF-8");
    }

    /** Le um arquivo gravado pelo DorraVio, no conjunto de caracteres da plataforma. */
    static String ler(String arquivo) throws Exception {
        // Read in the platform charset, the same one exemplo writes with.
        return new String(Files.readAllBytes(Paths.get(pasta.getPath(), arquivo)), Charset.defaultCharset());
    }

    static String arquivo(String nome) {
        return new File(pasta, nome).getPath();
    }

    static String entre(String xml, String tag) {
        // Returns the text between the first <tag> and the first </tag>, so the opening tag must
        // carry no attributes. The +2 skips '<' and '>': for Protocolo, 9 letters, found at index
        // 40, the text starts at 51. If the tag is absent, indexOf gives -1 and the substring is
        // wrong or throws.
        return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
    }

    /** Copia o exemplo para a pasta do teste, no conjunto de caracteres da plataforma, trocando cada 'de' pelo 'para' seguinte. */
    static String exemplo(String nome, String... deParas) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(EXEMPLOS + nome)), StandardCharsets.UTF_8);
        // deParas holds pairs, so an odd count makes deParas[i + 1] throw. String.replace changes
        // every occurrence.
        for (int i = 0; i < deParas.length; i += 2) {
            xml = xml.replace(deParas[i], deParas[i + 1]);
        }
        Files.write(Paths.get(arquivo(nome)), xml.getBytes(Charset.defaultCharset()));
        return arquivo(nome);
    }

    static String protocoloBetha, numeroNfseBetha;

    @Test
    public void t1BethaEnviar() throws Exception {
        // A nanoTime NumeroLote keeps each run from hitting a lot that was already received. The
        // description is swapped for an accented one, which t2 then looks for in the query result.
        String lote = exemplo("betha-lote.xml", "<NumeroLote>1<", "<NumeroLote>" + System.nanoTime() + "<", "tecnico em informatica", "t\u00e9cnico em inform\u00e1tica");
        executar("prov:BETHA", "oper:ENVIAR", "xml:" + lote, "out:" + arquivo("envio.xml"), "amb:teste");
        // Saved for t2's CONSULTAR.
        protocoloBetha = entre(ler("envio.xml"), "Protocolo");
        assertTrue(protocoloBetha.matches("[0-9]+"));
        String assinado = ler("betha-lote.xml.assinado.xml");
        // The signed copy, written next to the input file, is checked with the server's own
        // signature check.
        assertTrue(Servidor.assinaturaValida(Servidor.xml(assinado).getDocumentElement()));

        // Sending the same lot again must get the answer ja recebido.
        executar("prov:BETHA", "oper:ENVIAR", "xml:" + lote, "out:" + arquivo("envio2.xml"), "amb:teste");
        assertTrue(ler("envio2.xml"), ler("envio2.xml").contains("ja recebido"));

        // A missing input file whose name has & must be reported inside the output XML, with &
        // escaped as &amp;.
        executar("prov:BETHA", "oper:ENVIAR", "xml:" + arquivo("P&D.xml"), "out:" + arquivo("erro.xml"), "amb:teste");
        assertTrue(ler("erro.xml"), ler("erro.xml").contains("P&amp;D.xml (No such file or directory)</Mensagem>"));
    }

    @Test
    public void t2BethaConsultar() throws Exception {
        executar("prov:BETHA", "oper:CONSULTAR", "cnpj:12345678000195", "prot:" + protocoloBetha, "out:" + arquivo("consulta.xml"), "amb:teste");
        String consulta = ler("consulta.xml");
        assertTrue(consulta, consulta.contains("<ValorServicos>150.00</ValorServicos>"));
        assertTrue(consulta, consulta.contains("<Discriminacao>Suporte t\u00e9cnico em inform\u00e1tica</Discriminacao>"));
        // The first Numero in the query result is the NFS-e that t3 cancels.
        numeroNfseBetha = entre(consulta, "Numero");
    }

    @Test
    public void t3BethaCancelarComCertificadoMemorizado() throws Exception {
        // The dialog count is taken before this run. With nocert and the certificate memorized
        // through the ticked check box in an earlier dialog, the count must not change.
        int dialogos = DIALOGOS.get();
        String pedido = exemplo("betha-cancelamento.xml", "<Numero>1<", "<Numero>" + numeroNfseBetha + "<");
        executar("prov:BETHA", "oper:CANCELAR", "xml:" + pedido, "out:" + arquivo("cancela.xml"), "amb:teste", "nocert");
        assertTrue(ler("cancela.xml"), ler("cancela.xml").contains("<Sucesso>true</Sucesso>"));
        assertEquals(dialogos, DIALOGOS.get());
    }

    /** ENVIAR do exemplo com um NumeroLote novo; devolve a resposta gravada em 'out'. */
    static String enviar(String prov, String exemplo, String... extras) throws Exception {
        // Every call gets a new NumeroLote and writes its response to <prov>-envio.xml, which is
        // then read back.
        String lote = exemplo(exemplo, "<NumeroLote>1<", "<NumeroLote>" + System.nanoTime() + "<");
        String[] args = {"prov:" + prov, "oper:ENVIAR", "xml:" + lote, "out:" + arquivo(prov + "-envio.xml")};
        executar(concat(args, extras));
        return ler(prov + "-envio.xml");
    }

    static String[] concat(String[] a, String... b) {
        // copyOf pads with nulls to the full length; b then fills the tail.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** CANCELAR (nocert) da NFS-e 'numero' com o pedido ABRASF 2.0 de exemplo; devolve a resposta. */
    static String cancelarAbrasf(String prov, String numero, String... extras) throws Exception {
        // Rewrites cancela.xml on every call, so each call in t6 reads only its own response.
        String pedido = exemplo("abrasf-cancelamento.xml", "<Numero>1<", "<Numero>" + numero + "<");
        executar(concat(new String[]{"prov:" + prov, "oper:CANCELAR", "xml:" + pedido, "out:" + arquivo("cancela.xml"), "nocert"}, extras));
        return ler("cancela.xml");
    }

    static String protocoloDigifred, numeroDigifred, protocoloTecnos, numeroTecnos, loteInfisc, chaveInfisc;

    @Test
    public void t4DigifredEnviarProducao() throws Exception {
        // No amb argument here, unlike the other providers' sends.
        protocoloDigifred = entre(enviar("DIGIFRED", "digifred-lote.xml"), "Protocolo");
        assertTrue(protocoloDigifred.matches("[0-9]+"));
    }

    @Test
    public void t5DigifredConsultar() throws Exception {
        executar("prov:DIGIFRED", "oper:CONSULTAR", "cnpj:12345678000195", "prot:" + protocoloDigifred, "out:" + arquivo("consulta.xml"));
        assertTrue(ler("consulta.xml"), ler("consulta.xml").contains("<ValorServicos>320.00</ValorServicos>"));
        numeroDigifred = entre(ler("consulta.xml"), "Numero");
    }

    @Test
    public void t6DigifredCancelar() throws Exception {
        assertTrue(cancelarAbrasf("DIGIFRED", numeroDigifred).contains("<Sucesso>true</Sucesso>"));
        // Cancelling the same number a second time must be refused as already cancelled.
        assertTrue(cancelarAbrasf("DIGIFRED", numeroDigifred).contains("ja esta cancelada"));
    }

    @Test
    public void t7TecnosistemasEnviarTeste() throws Exception {
        String resposta = enviar("TECNOSISTEMAS", "tecnosistemas-lote.xml", "cidade:maringa", "amb:teste");
        // After this run with cidade and amb:teste, the static URL must hold the expected test
        // address.
        assertEquals("http://homologamar.nfse-tecnos.com.br:9091", ParametrosTecnosistemas.URL_ENVIO_LOTE_RPS);
        protocoloTecnos = entre(resposta, "Protocolo");
        // Both the protocol and the NFS-e number come from the send response.
        numeroTecnos = entre(resposta, "Numero");
    }

    @Test
    public void t8TecnosistemasConsultar() throws Exception {
        // The query passes an XML file carrying t7's protocol instead of prot: and cnpj:.
        String consulta = exemplo("tecnosistemas-consulta.xml", "<Protocolo>1<", "<Protocolo>" + protocoloTecnos + "<");
        executar("prov:TECNOSISTEMAS", "oper:CONSULTAR", "cidade:maringa", "amb:teste", "xml:" + consulta, "out:" + arquivo("consulta.xml"));
        assertEquals(numeroTecnos, entre(ler("consulta.xml"), "Numero"));
    }

    @Test
    public void t9TecnosistemasCancelar() throws Exception {
        assertTrue(cancelarAbrasf("TECNOSISTEMAS", numeroTecnos, "cidade:maringa", "amb:teste").contains("<Sucesso>true</Sucesso>"));
        // A missing input file must print DEU PAU; this checks printed output, not the out file.
        assertTrue(executar("prov:TECNOSISTEMAS", "oper:CANCELAR", "xml:" + arquivo("nao-existe.xml"), "out:" + arquivo("x.xml"), "cidade:maringa").contains("DEU PAU"));
    }

    @Test
    public void u1InfiscEnviar() throws Exception {
        // The lot number from cLote in the response is used as prot: in u2.
        loteInfisc = entre(enviar("INFISC", "infisc-lote.xml", "amb:teste"), "cLote");
    }

    @Test
    public void u2InfiscConsultar() throws Exception {
        executar("prov:INFISC", "oper:CONSULTAR", "cnpj:12345678000195", "prot:" + loteInfisc, "out:" + arquivo("consulta.xml"), "amb:teste");
        assertTrue(ler("consulta.xml"), ler("consulta.xml").contains("<vtNF>480.00</vtNF>"));
        // The access key read here is cancelled by u3.
        chaveInfisc = entre(ler("consulta.xml"), "chvAcessoNFSe");
    }

    @Test
    public void u3InfiscCancelar() throws Exception {
        // Cancels by the chaveNfse from u2, with nocert.
        executar("prov:INFISC", "oper:CANCELAR", "cnpj:12345678000195", "chaveNfse:" + chaveInfisc, "xml:x", "out:" + arquivo("cancela.xml"), "amb:teste", "nocert");
        assertTrue(ler("cancela.xml"), ler("cancela.xml").contains("<sit>100</sit><dhAnula>"));
    }

    @Test
    public void ipmEnviar() throws Exception {
        executar("prov:IPM", "oper:ENVIAR", "login:usuario.ipm", "senha:senha.ipm", "cidade:8357", "xml:" + EXEMPLOS + "ipm-nfse.xml", "out:" + arquivo("ipm.xml"));
        assertTrue(ler("ipm.xml"), ler("ipm.xml").contains("<valor_total>250,00</valor_total>"));
        executar("prov:IPM", "oper:ENVIAR", "login:usuario.ipm", "senha:errada", "cidade:8357", "xml:" + EXEMPLOS + "ipm-nfse.xml", "out:" + arquivo("ipm.xml"));
        // With a wrong password the response must carry no NFS-e number.
        assertFalse(ler("ipm.xml").contains("<numero_nfse>"));

        // sem 'out:', a resposta vai para resp_<arquivo> na pasta do arquivo
        executar("prov:IPM", "oper:ENVIAR", "login:usuario.ipm", "senha:senha.ipm", "cidade:8357", "xml:" + exemplo("ipm-nfse.xml"));
        assertTrue(ler("resp_ipm-nfse.xml").contains("<valor_total>250,00</valor_total>"));
    }

    @Test
    public void parametrosFaltando() throws Exception {
        // Unknown or missing parameters are printed here, not thrown. prov:NENHUM and oper:ENVIO
        // are unknown values and are reported like missing ones.
        assertTrue(executar("prov:NENHUM").contains("Parametro 'prov:' nao encontrado"));
        assertTrue(executar("prov:BETHA", "oper:ENVIO").contains("Parametro 'oper:' nao encontrado"));
        assertTrue(executar("prov:BETHA", "oper:ENVIAR").contains("Parametro 'xml:' nao encontrado"));
        assertTrue(executar("prov:BETHA", "oper:CONSULTAR", "out:x").contains("Parametro 'cnpj:' nao encontrado"));
        assertTrue(executar("prov:BETHA", "oper:CONSULTAR", "out:x", "cnpj:1").contains("Parametro 'prot:' nao encontrado"));
        assertTrue(executar("prov:IPM", "oper:ENVIAR", "xml:x").contains("Parametro 'login:' nao encontrado"));
    }
}
