/*
 * Checks that the Betha, ABRASF and Infisc signers produce XML signatures that verify, and that
 * stop verifying once a signed value is altered. A key store is loaded once before the tests and
 * passed, with the same fixed arguments, to every signer. Each signed string is parsed and
 * verified with the stubs server's helpers, either at a named parent element or at the document
 * root.
 */
package dorravio.nfse.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorravio.nfse.betha.signature.ProcessSign;
import dorravio.nfse.padraoabrasf.signature.ProcessSignInfisc;
import dorravio.nfse.padraoabrasf.signature.ProcessSignPadraoAbrasf;
import stubs.Servidor;

public class AssinaturaTest {

    private static KeyStore ks;

    @BeforeClass
    public static void carregarCertificado() throws Exception {
        ks = new ListaCertificados().getKs();
    }

    /** A assinatura verifica com o certificado e deixa de verificar quando 'valor' e alterado. */
    private void conferir(String assinado, String pai, String valor) throws Exception {
        // The signed XML is the assertion message, so a failed check prints what was produced.
        assertTrue(assinado, valida(assinado, pai));
        // The value is altered by putting a 9 before it, so >15< becomes >915<. The value must
        // therefore appear as the whole text of an element in the signed XML. If it does not,
        // replace changes nothing, the signature still verifies and this assertion fails.
        assertFalse(valida(assinado.replace(">" + valor + "<", ">9" + valor + "<"), pai));
    }

    private boolean valida(String xml, String pai) throws Exception {
        Document doc = Servidor.xml(xml);
        return Servidor.assinaturaValida(pai == null ? doc.getDocumentElement() : Servidor.elemento(doc, pai));
    }

    @Test
    public void assinaturasBetha() throws Exception {
        ProcessSign ps = new ProcessSign();
        conferir(ps.assinarRps("<Rps><InfRps id=\"r1\"><Numero>15</Numero></InfRps></Rps>", ks, "empresa", "", null), "Rps", "15");
        String lote = "<e:EnviarLoteRpsEnvio xmlns:e=\"http://www.betha.com.br/e-nota-contribuinte-ws\"><LoteRps id=\"l1\"><NumeroLote>7</NumeroLote></LoteRps></e:EnviarLoteRpsEnvio>";
        conferir(ps.assinarLote(lote, ks, "empresa", "", "l1", ""), "EnviarLoteRpsEnvio", "7");
        String pedido = "<Pedido><InfPedidoCancelamento id=\"c1\"><Numero>33</Numero></InfPedidoCancelamento></Pedido>";
        conferir(ps.assinarPedidoCancelamento(pedido, ks, "empresa", "", "c1", ""), "Pedido", "33");
    }

    @Test
    public void assinaturasAbrasfEInfisc() throws Exception {
        String rps = "<Rps><InfDeclaracaoPrestacaoServico xmlns=\"http://www.abrasf.org.br/nfse.xsd\" Id=\"d1\"><Valor>10.00</Valor></InfDeclaracaoPrestacaoServico></Rps>";
        conferir(new ProcessSignPadraoAbrasf().assinarRps(rps, ks, "empresa", "", null), "Rps", "10.00");
        // The Infisc lot carries its signature on the root element, so no parent is named here.
        conferir(new ProcessSignInfisc().assinarLote("<envioLote><CNPJ>123</CNPJ></envioLote>", ks, "empresa", "", "", ""), null, "123");
    }
}
