/*
 * Runs the JBNFeSef jobs end to end against local portals and checks the files and output they
 * leave in a new temporary folder for each test. Browser jobs go through buscarComPessoa. It runs
 * the driver's buscar on the test thread while a daemon thread plays the person: it polls the
 * shared RemoteWebDriver and types a captcha or clicks a button when the page shows one. Plain
 * jobs call JBNFeSef.main through executar, with System.out captured by saida. Result files are
 * checked only by the set of 44-digit numbers they contain, so their layout does not matter.
 */
package br.com.jb.nfedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import br.com.jb.nfedriver.ms.NFeDriverMS;
import br.com.jb.nfedriver.mt.NFeDriverMT;
import br.com.jb.nfedriver.rs.NFeDriverRS;

/**
 * Os trabalhos do JBNFeSef no Chrome, contra os portais substitutos que stubs/run prepara.
 * A parte da pessoa (digitar o captcha, enviar) e feita no mesmo navegador, como ela faria.
 */
public class JBNFeSefTest {

    /**
     * Used in the job arguments, in the expected file names and in the expected emitter line of
     * strip.
     */
    static final String CNPJ = "12345678000195";
    File pasta;

    @Before
    public void criarPasta() throws Exception {
        // A new folder before each test keeps the files of one test from satisfying the asserts of
        // another.
        pasta = Files.createTempDirectory("jbnfesef").toFile();
    }

    /**
     * Lets saida wrap calls that throw checked exceptions, which Runnable cannot.
     */
    interface Execucao {
        void executar() throws Exception;
    }

    /** Executa e devolve o que foi impresso. */
    static String saida(Execucao e) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing UTF-8 buffer and restored in finally, so a
        // failing job still leaves the console as it was; the buffer is decoded with the same
        // charset.
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try {
            e.executar();
        } finally {
            System.setOut(original);
        }
        return saida.toString("UTF-8");
    }

    static String executar(String... args) throws Exception {
        return saida(() -> JBNFeSef.main(args));
    }

    /**
     * Busca como JBNFeSef faz, enquanto a pessoa olha o navegador a cada 300 ms e age quando a pagina pede
     * (o que ela nao encontra na pagina, ignora).
     */
    static void buscarComPessoa(NFeDriver nfe, Consumer<RemoteWebDriver> pessoa) throws Exception {
        // Set in finally below, so the polling loop ends even when buscar throws.
        AtomicBoolean terminou = new AtomicBoolean();
        Thread t = new Thread(() -> {
            while (!terminou.get()) {
                // Sleeping first makes every round, including the first, wait 300 ms.
                dormir(300);
                try {
                    // While nfe.driver is null there is no page to look at, so the round does
                    // nothing.
                    if (nfe.driver != null) {
                        pessoa.accept(nfe.driver);
                    }
                } catch (RuntimeException e) {
                    // a pagina ainda nao pede nada
                }
            }
        });
        // Daemon, so a loop that has not yet seen terminou cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        try {
            nfe.buscar();
        } finally {
            terminou.set(true);
            // finalizar runs whether buscar succeeded or failed, after the person thread has been
            // told to stop.
            nfe.finalizar();
        }
    }

    static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wraps the checked InterruptedException so dormir can be called inside the lambda.
            throw new RuntimeException(e);
        }
    }

    /** Com o foco no campo vazio 'id', digita o codigo da imagem 'imagem' e tecla Enter. */
    static void digitarCaptcha(RemoteWebDriver d, String id, String imagem) {
        WebElement campo = d.switchTo().activeElement();
        // Typing only when focus is on that field and it is still empty means later polls do
        // nothing once the code is in. The image element's text is typed as the code, and Enter
        // submits it.
        if (id.equals(campo.getAttribute("id")) && campo.getAttribute("value").isEmpty()) {
            campo.sendKeys(d.findElement(By.id(imagem)).getText() + Keys.ENTER);
        }
    }

    String[] lista(String uf, String login, String senha, String cnpj, String tipo) {
        // Arguments of a LISTA job for November 2026. tipo is passed as a whole token, such as
        // tipo=emitidas, or as an empty string when the job runs without one.
        return new String[]{"oper=LISTA", "uf=" + uf, "login=" + login, "senha=" + senha, "cnpj=" + cnpj, "dataini=01/11/2026", "datafim=30/11/2026", tipo, "pasta=" + pasta};
    }

    static Set<String> conjunto(String... chaves) {
        return new TreeSet<>(Arrays.asList(chaves));
    }

    static Set<String> chaves(File arquivo) throws Exception {
        Set<String> chaves = new TreeSet<>();
        // Read as ISO-8859-1 and split on every run of non-digits. For example, 'Chave:
        // 4226…1015;' yields the 44-digit token, while the 14-digit CNPJ is dropped. Duplicates
        // collapse in the TreeSet.
        for (String s : FileUtils.readFileToString(arquivo, "ISO-8859-1").split("[^0-9]+")) {
            if (s.length() == 44) {
                chaves.add(s);
            }
        }
        return chaves;
    }

    @Test
    public void strip() throws Exception {
        String chave = "42261112345678000195550010000001011000001015";
        buscarComPessoa(new NFeDriverStrip(new Params(new String[]{"oper=STRIP", "chave=" + chave, "pasta=" + pasta})),
                d -> digitarCaptcha(d, "ContentPlaceHolder1_txtCaptcha", "ContentPlaceHolder1_imgCaptcha"));
        // The strip job saves its text as strip<chave>.txt in pasta.
        String texto = FileUtils.readFileToString(new File(pasta, "strip" + chave + ".txt"), "ISO-8859-1");
        assertTrue(texto, texto.contains("Emitente: EMPRESA TESTE LTDA CNPJ " + CNPJ) && texto.contains("Valor Total da Nota: 1500.00"));
    }

    @Test
    public void listaScEmitidas() throws Exception {
        // No person thread is started for this SC run; main is called directly through executar.
        executar("oper=LISTA", "uf=SC", "login=contador.sc", "senha=senha.sc", "cnpj=" + CNPJ, "dataini=01/11/2026",
                "datafim=30/11/2026", "tipo=emitidas", "pasta=" + pasta);
        assertEquals(conjunto("42261112345678000195550010000001011000001015", "42261112345678000195550010000001021000001026"),
                chaves(new File(pasta, CNPJ + "-01-11-2026-30-11-2026-EMITIDAS.xls")));
    }

    @Test
    public void listaRsEmitidas() throws Exception {
        buscarComPessoa(new NFeDriverRS(new Params(lista("RS", CNPJ, "senha.rs", CNPJ, "tipo=emitidas"))),
                d -> digitarCaptcha(d, "captchaCode", "captchaImagem"));
        String arquivo = CNPJ + "-01-11-2026-30-11-2026-EMITIDAS-";
        // The RS job writes emitted notes to two files, ending ENTRADAS and SAIDAS, and each holds
        // its own key.
        assertEquals(conjunto("43261112345678000195550010000002021000002027"), chaves(new File(pasta, arquivo + "ENTRADAS.txt")));
        assertEquals(conjunto("43261112345678000195550010000002011000002016"), chaves(new File(pasta, arquivo + "SAIDAS.txt")));
    }

    @Test
    public void listaMtTodasAsPaginas() throws Exception {
        // This MT run has an empty tipo. The person clicks btnEntrar only once the senha field has
        // a value.
        buscarComPessoa(new NFeDriverMT(new Params(lista("MT", "contador.mt", "senha.mt", "131234567", ""))), d -> {
            if (!d.findElement(By.name("senha")).getAttribute("value").isEmpty()) {
                d.findElement(By.id("btnEntrar")).click();
            }
        });
        Set<String> esperadas = new TreeSet<>();
        // Expected keys come from the portal data file, read relative to the working directory. A
        // line counts when it starts with nfe;51 and contains this ie, and its second ;-separated
        // field is the key. Checking the count of 5 keeps the test from passing on an empty set.
        for (String linha : FileUtils.readLines(new File("../stubs/dados.txt"), "UTF-8")) {
            if (linha.startsWith("nfe;51") && linha.contains(";131234567;")) {
                esperadas.add(linha.split(";")[1]);
            }
        }
        assertEquals(5, esperadas.size());
        assertEquals(esperadas, chaves(new File(pasta, "131234567-01-11-2026-30-11-2026.txt")));
    }

    @Test
    public void listaMsDestinadas() throws Exception {
        NFeDriver nfe = new NFeDriverMS(new Params(lista("MS", "codigo.ms", "senha.ms", CNPJ, "tipo=destinadas")));
        // buscarComPessoa is itself wrapped in saida, so what buscar prints is captured. Only the
        // first line is checked, and it must be 2.
        String saida = saida(() -> buscarComPessoa(nfe, d -> digitarCaptcha(d, "txtValue", "imgCaptcha")));
        assertTrue(saida, saida.startsWith("2\n"));
    }

    @Test
    public void downloadSc() throws Exception {
        File arquivo = new File(pasta, "chaves.txt");
        // The portal does not have this key. The job must name it in its output and still save a
        // zip for each of the other two keys.
        String desconhecida = "42261199999999000199550010000009991000009990";
        FileUtils.writeStringToFile(arquivo, "42261112345678000195550010000001011000001015\n" + desconhecida
                + "\n43261112345678000195550010000002011000002016\n", "UTF-8");
        String saida = executar("oper=DOWNLOADSC", "chaves=" + arquivo, "dirApp=" + pasta, "pasta=" + pasta);
        assertTrue(saida, saida.contains("Chave " + desconhecida + " não encontrada"));
        assertTrue(new File(pasta, "42261112345678000195550010000001011000001015.zip").isFile());
        assertTrue(new File(pasta, "43261112345678000195550010000002011000002016.zip").isFile());
        assertEquals(3, pasta.list().length - 1);

        // A file with no key must be rejected with its own message.
        FileUtils.writeStringToFile(arquivo, "sem chaves", "UTF-8");
        assertTrue(executar("oper=DOWNLOADSC", "chaves=" + arquivo, "dirApp=" + pasta, "pasta=" + pasta).contains("Nenhuma chave no arquivo."));
    }

    @Test
    public void parametrosFaltando() throws Exception {
        String[] lista = {"oper=LISTA", "uf=SC", "cnpj=1", "login=a", "senha=b", "dataini=01/11/2026", "datafim=30/11/2026", "tipo=emitidas", "pasta=" + pasta};
        String[] faltas = {"cnpj", "login", "senha", "dataini", "datafim", "tipo", "uf", "pasta"};
        for (int i = 0; i < faltas.length; i++) {
            String[] args = lista.clone();
            // Maps faltas to the argument that is blanked: i from 0 to 5 blanks lista[i+2] (cnpj
            // through tipo), i 6 blanks lista[1] for uf, and i 7 blanks lista[8] for pasta. The
            // CNPJ message is the only one in upper case.
            args[i == 6 ? 1 : i == 7 ? 8 : i + 2] = "";
            naoAceita(args, "Faltou informar o parâmetro " + (i == 0 ? "CNPJ" : faltas[i]));
        }
        // An MS LISTA with an empty tipo must also be refused.
        naoAceita(lista("MS", "codigo.ms", "senha.ms", CNPJ, ""), "Faltou informar o parâmetro tipo");
        naoAceita(new String[]{"oper=STRIP", "pasta=" + pasta}, "Faltou informar o parâmetro chave");
        naoAceita(new String[]{"oper=DOWNLOADSC", "dirApp=" + pasta, "pasta=" + pasta}, "Faltou informar o parâmetro chaves");
        naoAceita(new String[]{"oper=DOWNLOADSC", "chaves=x", "pasta=" + pasta}, "Faltou informar o parâmetro dirApp");
    }

    static void naoAceita(String[] args, String mensagem) throws Exception {
        try {
            JBNFeSef.main(args);
            fail("aceitou " + Arrays.toString(args));
        } catch (Exception e) {
            // fail throws AssertionError, an Error, so this catch does not swallow it. Any
            // Exception passes only if its message starts with mensagem.
            assertTrue(e.getMessage(), e.getMessage().startsWith(mensagem));
        }
    }
}
