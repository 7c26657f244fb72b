// Stand-in for the cities' NFS-e web services, served by Servidor; see the README.
package stubs;

import static stubs.Servidor.assinaturaValida;
import static stubs.Servidor.elemento;
import static stubs.Servidor.esc;
import static stubs.Servidor.responder;
import static stubs.Servidor.serializar;
import static stubs.Servidor.texto;
import static stubs.Servidor.xml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

/**
 * Stand-in for the cities' NFS-e web services (Betha, IPM, Digifred, Infisc, Tecnosistemas): receives signed
 * lots, verifies their signatures, keeps them in memory and answers consultations and cancellations from them.
 */
public class Nfse {

    /** Lote recebido, pela chave ambiente|protocolo. */
    static class Lote {
        String protocolo, cnpj, numero, data;
        List<Nota> notas = new ArrayList<>();
    }

    /** NFS-e gerada de um RPS. */
    static class Nota {
        long numero;
        String codigo, cnpj, xmlRps, valor, chave, critica;
        boolean cancelada;
    }

    /**
     * Lots and notes live only in these maps, so restarting the server forgets every protocol and
     * key. The municipal NFS-e services keep them.
     */
    static final Map<String, Lote> LOTES = new HashMap<>();
    static final Map<String, Nota> NOTAS = new HashMap<>();
    static final AtomicLong SEQUENCIA = new AtomicLong(System.currentTimeMillis() % 100000000L);

    static void registrar(Map<String, Servidor.Portal> portais) {
        portais.put("e-gov\\.betha\\.com\\.br(:443)?", Nfse::betha);
        portais.put("www\\.nfs-e\\.net(:443)?", Nfse::ipm);
        portais.put("sim\\.digifred\\.net\\.br(:443)?|nfse\\.abrasf\\.org\\.br(:80)?", Nfse::digifred);
        portais.put("homol\\.farroupilha\\.infisc\\.com\\.br(:80)?|dmse\\.farroupilha\\.rs\\.gov\\.br(:443)?", Nfse::infisc);
        portais.put("[a-z]+\\.nfse-tecnos\\.com\\.br:909[178]", Nfse::tecnosistemas);
    }

    // ---------------------------------------------------------------- Betha

    static void betha(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String amb = "betha|" + caminho.substring(0, caminho.lastIndexOf('/'));
        Document doc = xml(new String(corpo, StandardCharsets.UTF_8));
        String resposta;
        if (caminho.endsWith("/recepcionarLoteRps")) {
            Element envio = elemento(doc, "EnviarLoteRpsEnvio");
            List<String> erros = new ArrayList<>();
            if (!assinaturaValida(envio)) {
                erros.add("E515;Assinatura do lote invalida.");
            }
            Object lote = receber(amb, elemento(envio, "LoteRps"), erros);
            resposta = "<ns3:EnviarLoteRpsEnvioResponse xmlns:ns3=\"http://www.betha.com.br/e-nota-contribuinte-ws\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\">"
                    + "<EnviarLoteRpsResposta>" + recebido(lote) + "</EnviarLoteRpsResposta></ns3:EnviarLoteRpsEnvioResponse>";
        } else if (caminho.endsWith("/consultarLoteRps")) {
            resposta = "<ns2:ConsultarLoteRpsEnvioResponse xmlns:ns2=\"http://www.betha.com.br/e-nota-contribuinte-ws\">"
                    + consultar(amb, doc) + "</ns2:ConsultarLoteRpsEnvioResponse>";
        } else if (caminho.endsWith("/cancelarNfse")) {
            resposta = "<ns3:CancelarNfseEnvioResponse xmlns:ns3=\"http://www.betha.com.br/e-nota-contribuinte-ws\">"
                    + "<CancelarNfseReposta>" + cancelar(amb, elemento(doc, "Pedido")) + "</CancelarNfseReposta></ns3:CancelarNfseEnvioResponse>";
        } else {
            responder(ex, 404, "text/plain", "Servico inexistente: " + caminho);
            return;
        }
        responder(ex, 200, "text/xml", soap(resposta));
    }

    // ---------------------------------------------------------------- ABRASF, comum a Betha, Digifred e Tecnosistemas

    /**
     * Recebe o lote: verifica a assinatura de cada RPS, recusa lote repetido e gera as NFS-e.
     * @return o Lote, ou a lista de erros "codigo;mensagem"
     */
    static Object receber(String amb, Element loteRps, List<String> erros) throws Exception {
        String cnpj = texto(loteRps, "Cnpj");
        String numero = texto(loteRps, "NumeroLote");
        NodeList lista = elemento(loteRps, "ListaRps").getChildNodes();
        List<Element> rps = new ArrayList<>();
        for (int i = 0; i < lista.getLength(); i++) {
            if (!(lista.item(i) instanceof Element)) {
                continue;
            }
            Element r = (Element) lista.item(i);
            NodeList assinaturas = r.getElementsByTagNameNS(Servidor.DSIG, "Signature");
            if (assinaturas.getLength() == 0 || !assinaturaValida((Element) assinaturas.item(0).getParentNode())) {
                erros.add("E515;Assinatura do RPS " + texto(r, "Numero") + " invalida.");
            }
            rps.add(r);
        }
        synchronized (LOTES) {
            for (Lote l : LOTES.values()) {
                if (l.protocolo.startsWith(amb + "|") && l.cnpj.equals(cnpj) && l.numero.equals(numero)) {
                    erros.add("E69;Lote " + numero + " ja recebido.");
                }
            }
            if (!erros.isEmpty()) {
                return erros;
            }
            Lote lote = new Lote();
            lote.protocolo = amb + "|" + SEQUENCIA.incrementAndGet();
            lote.cnpj = cnpj;
            lote.numero = numero;
            lote.data = agora();
            for (Element r : rps) {
                Element inf = elemento(r, "InfRps") != null ? elemento(r, "InfRps") : elemento(r, "InfDeclaracaoPrestacaoServico");
                lote.notas.add(novaNota(amb, cnpj, inf, texto(inf, "ValorServicos")));
            }
            LOTES.put(lote.protocolo, lote);
            return lote;
        }
    }

    static Nota novaNota(String amb, String cnpj, Element inf, String valor) throws Exception {
        Nota n = new Nota();
        n.numero = SEQUENCIA.incrementAndGet();
        n.cnpj = cnpj;
        n.valor = valor;
        n.xmlRps = serializar(elemento(inf, "IdentificacaoRps")) + serializar(elemento(inf, "Servico"));
        n.codigo = codigo(amb + n.numero + n.xmlRps);
        NOTAS.put(amb + "|" + n.numero, n);
        return n;
    }

    /** NumeroLote, DataRecebimento e Protocolo do lote recebido, ou a lista de mensagens. */
    static String recebido(Object lote) {
        if (!(lote instanceof Lote)) {
            @SuppressWarnings("unchecked")
            List<String> erros = (List<String>) lote;
            return mensagens(erros);
        }
        Lote l = (Lote) lote;
        return "<NumeroLote>" + esc(l.numero) + "</NumeroLote><DataRecebimento>" + l.data + "</DataRecebimento>"
                + "<Protocolo>" + protocolo(l) + "</Protocolo>";
    }

    static String protocolo(Lote l) {
        return l.protocolo.substring(l.protocolo.lastIndexOf('|') + 1);
    }

    /** ConsultarLoteRpsResposta com as NFS-e do lote do protocolo e CNPJ pedidos. */
    static String consultar(String amb, Document doc) {
        Lote l = LOTES.get(amb + "|" + texto(doc, "Protocolo"));
        if (l == null || !l.cnpj.equals(texto(doc, "Cnpj"))) {
            return "<ConsultarLoteRpsResposta>" + mensagens(listaDe("E86;Protocolo " + texto(doc, "Protocolo") + " nao encontrado para o CNPJ informado."))
                    + "</ConsultarLoteRpsResposta>";
        }
        // Every lot is reported as Situacao 4 on its first consultation, with no processing delay.
        // The ABRASF services process lots asynchronously and may not have finished yet.
        return "<ConsultarLoteRpsResposta><Situacao>4</Situacao>" + listaNfse(l) + "</ConsultarLoteRpsResposta>";
    }

    static String listaNfse(Lote l) {
        StringBuilder sb = new StringBuilder("<ListaNfse>");
        for (Nota n : l.notas) {
            sb.append("<CompNfse><Nfse><InfNfse><Numero>").append(n.numero).append("</Numero>")
                    .append("<CodigoVerificacao>").append(n.codigo).append("</CodigoVerificacao>")
                    .append("<DataEmissao>").append(l.data).append("</DataEmissao>")
                    .append(n.xmlRps)
                    .append("<PrestadorServico><IdentificacaoPrestador><Cnpj>").append(n.cnpj).append("</Cnpj></IdentificacaoPrestador></PrestadorServico>")
                    .append("</InfNfse></Nfse>");
            if (n.cancelada) {
                sb.append("<NfseCancelamento><Confirmacao><Pedido><InfPedidoCancelamento><IdentificacaoNfse><Numero>").append(n.numero)
                        .append("</Numero></IdentificacaoNfse></InfPedidoCancelamento></Pedido></Confirmacao></NfseCancelamento>");
            }
            sb.append("</CompNfse>");
        }
        return sb.append("</ListaNfse>").toString();
    }

    /** Cancela a NFS-e do pedido assinado: a confirmacao, ou a lista de mensagens. */
    static String cancelar(String amb, Element pedido) throws Exception {
        if (pedido == null || !assinaturaValida(pedido)) {
            return mensagens(listaDe("E515;Assinatura do pedido de cancelamento invalida."));
        }
        String numero = texto(pedido, "Numero");
        synchronized (LOTES) {
            Nota n = NOTAS.get(amb + "|" + numero);
            if (n == null || !n.cnpj.equals(texto(pedido, "Cnpj"))) {
                return mensagens(listaDe("E78;NFS-e " + numero + " inexistente para o prestador."));
            }
            if (n.cancelada) {
                return mensagens(listaDe("E79;NFS-e " + numero + " ja esta cancelada."));
            }
            n.cancelada = true;
        }
        return "<Cancelamento><Confirmacao>" + serializar(elemento(pedido, "InfPedidoCancelamento"))
                + "<InfConfirmacaoCancelamento><Sucesso>true</Sucesso><DataHora>" + agora() + "</DataHora></InfConfirmacaoCancelamento>"
                + "</Confirmacao></Cancelamento>";
    }

    static List<String> listaDe(String erro) {
        List<String> l = new ArrayList<>();
        l.add(erro);
        return l;
    }

    static String mensagens(List<String> erros) {
        StringBuilder sb = new StringBuilder("<ListaMensagemRetorno>");
        for (String e : erros) {
            String[] c = e.split(";", 2);
            sb.append("<MensagemRetorno><Codigo>").append(c[0]).append("</Codigo><Mensagem>").append(esc(c[1]))
                    .append("</Mensagem><Correcao/></MensagemRetorno>");
        }
        return sb.append("</ListaMensagemRetorno>").toString();
    }

    // ---------------------------------------------------------------- IPM

    static void ipm(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        if (!(ex instanceof HttpsExchange)) {
            // o login e a senha so sao aceitos por HTTPS: o endereco HTTP leva ao HTTPS
            Portais.redirecionar(ex, "https://" + host + ex.getRequestURI());
            return;
        }
        Map<String, byte[]> campos = multipart(ex.getRequestHeaders().getFirst("Content-Type"), corpo);
        String login = campo(campos, "login"), senha = campo(campos, "senha"), cidade = campo(campos, "cidade");
        String resposta;
        if (Portais.conta("IPM", login, senha) == null) {
            resposta = "<retorno><mensagem><codigo>00002 - Login ou senha invalidos.</codigo></mensagem></retorno>";
        } else if (!campos.containsKey("f1")) {
            resposta = "<retorno><mensagem><codigo>00003 - Arquivo XML nao enviado.</codigo></mensagem></retorno>";
        } else {
            Document nfse = xml(new String(campos.get("f1"), StandardCharsets.ISO_8859_1));
            long numero = SEQUENCIA.incrementAndGet();
            resposta = "<retorno><mensagem><codigo>00001 - Sucesso</codigo></mensagem>"
                    + "<numero_nfse>" + numero + "</numero_nfse><serie_nfse>1</serie_nfse><data_nfse>" + agora().substring(0, 10) + "</data_nfse>"
                    + "<cidade>" + esc(cidade) + "</cidade>"
                    + "<prestador>" + esc(texto(elemento(nfse, "prestador"), "cpfcnpj")) + "</prestador>"
                    + "<valor_total>" + esc(texto(nfse, "valor_total")) + "</valor_total>"
                    + "<cod_verificador_autenticidade>" + codigo(cidade + numero + new String(campos.get("f1"), StandardCharsets.ISO_8859_1))
                    + "</cod_verificador_autenticidade></retorno>";
        }
        responder(ex, 200, "text/xml; charset=ISO-8859-1", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + resposta).getBytes(StandardCharsets.ISO_8859_1));
    }

    static String campo(Map<String, byte[]> campos, String nome) {
        return campos.containsKey(nome) ? new String(campos.get(nome), StandardCharsets.UTF_8) : "";
    }

    /** Campos de um corpo multipart/form-data, pelo nome. */
    static Map<String, byte[]> multipart(String tipo, byte[] corpo) {
        Map<String, byte[]> campos = new HashMap<>();
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        String separador = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        for (String parte : texto.split(separador)) {
            int fim = parte.indexOf("\r\n\r\n");
            int nome = parte.indexOf("name=\"");
            if (fim < 0 || nome < 0 || nome > fim) {
                continue;
            }
            String valor = parte.substring(fim + 4, parte.length() - 2);
            campos.put(parte.substring(nome + 6, parte.indexOf('"', nome + 6)), valor.getBytes(StandardCharsets.ISO_8859_1));
        }
        return campos;
    }

    // ---------------------------------------------------------------- utilitarios

    static String soap(String corpo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + corpo + "</S:Body></S:Envelope>";
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    static String codigo(String base) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(String.format("%02X", h[i]));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- Digifred (ABRASF 2.0)

    static void digifred(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String amb = "digifred|" + host;
        Document envelope = xml(new String(corpo, StandardCharsets.UTF_8));
        Document dados = xml(texto(envelope, "nfseDadosMsg"));
        String operacao, saida;
        if (elemento(envelope, "RecepcionarLoteRpsRequest") != null) {
            operacao = "RecepcionarLoteRps";
            Element envio = elemento(dados, "EnviarLoteRpsEnvio");
            List<String> erros = new ArrayList<>();
            if (!assinaturaValida(envio)) {
                erros.add("E515;Assinatura do lote invalida.");
            }
            saida = "<EnviarLoteRpsResposta>" + recebido(receber(amb, elemento(envio, "LoteRps"), erros)) + "</EnviarLoteRpsResposta>";
        } else if (elemento(envelope, "ConsultarLoteRpsRequest") != null) {
            operacao = "ConsultarLoteRps";
            saida = consultar(amb, dados);
        } else if (elemento(envelope, "CancelarNfseRequest") != null) {
            operacao = "CancelarNfse";
            saida = "<CancelarNfseResposta>" + cancelar(amb, elemento(dados, "Pedido")) + "</CancelarNfseResposta>";
        } else {
            responder(ex, 500, "text/plain", "Operacao desconhecida");
            return;
        }
        responder(ex, 200, "text/xml", soap("<ns2:" + operacao + "Response xmlns:ns2=\"http://nfse.abrasf.org.br\"><outputXML>"
                + esc(saida) + "</outputXML></ns2:" + operacao + "Response>"));
    }

    // ---------------------------------------------------------------- Tecnosistemas (ABRASF 2.01, porta por operacao)

    static void tecnosistemas(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String amb = "tecnos|" + host.substring(0, host.indexOf('.'));
        Document envelope = xml(new String(corpo, StandardCharsets.UTF_8));
        Document remessa = xml(texto(envelope, "remessa"));
        String operacao, saida;
        if (host.endsWith(":9091")) {
            operacao = "mEnvioLoteRPSSincrono";
            Object lote = receber(amb, elemento(remessa, "LoteRps"), new ArrayList<>());
            saida = "<EnviarLoteRpsSincronoResposta>" + recebido(lote) + (lote instanceof Lote ? listaNfse((Lote) lote) : "")
                    + "</EnviarLoteRpsSincronoResposta>";
        } else if (host.endsWith(":9097")) {
            operacao = "mConsultaLoteRPS";
            saida = consultar(amb, remessa);
        } else {
            operacao = "mCancelamentoNFSe";
            saida = "<CancelarNfseResposta>" + cancelar(amb, elemento(remessa, "Pedido")) + "</CancelarNfseResposta>";
        }
        if (elemento(envelope, operacao) == null) {
            responder(ex, 500, "text/plain", "Operacao " + operacao + " esperada nesta porta");
            return;
        }
        responder(ex, 200, "text/xml", soap("<" + operacao + "Response xmlns=\"http://tempuri.org/\"><" + operacao + "Result>"
                + esc("<?xml version=\"1.0\" encoding=\"utf-16\"?>" + saida) + "</" + operacao + "Result></" + operacao + "Response>"));
    }

    // ---------------------------------------------------------------- Infisc

    static void infisc(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String amb = "infisc|" + host;
        Document envelope = xml(new String(corpo, StandardCharsets.UTF_8));
        String operacao, saida;
        if (elemento(envelope, "enviarLoteNotas") != null) {
            operacao = "enviarLoteNotas";
            saida = infiscEnviar(amb, elemento(envelope, "envioLote"));
        } else if (elemento(envelope, "obterCriticaLote") != null) {
            operacao = "obterCriticaLote";
            saida = infiscCritica(amb, texto(envelope, "CNPJ"), texto(envelope, "cLote"));
        } else if (elemento(envelope, "anularNotaFiscal") != null) {
            operacao = "anularNotaFiscal";
            saida = infiscAnular(amb, elemento(envelope, "pedAnulaNFSe"));
        } else {
            responder(ex, 500, "text/plain", "Operacao desconhecida");
            return;
        }
        responder(ex, 200, "text/xml", soap("<ns1:" + operacao + "Response xmlns:ns1=\"http://ws.pc.gif.com.br/\"><return>"
                + esc(saida) + "</return></ns1:" + operacao + "Response>"));
    }

    /** Guarda o lote assinado; cada NFS-e recebe chave e numero, ou a critica que a recusa. */
    static String infiscEnviar(String amb, Element envioLote) throws Exception {
        if (envioLote == null || !assinaturaValida(envioLote)) {
            return "<confirmaLote><sit>200</sit><mot>Assinatura do lote invalida.</mot></confirmaLote>";
        }
        Lote lote = new Lote();
        lote.cnpj = texto(envioLote, "CNPJ");
        lote.numero = String.valueOf(SEQUENCIA.incrementAndGet());
        lote.protocolo = amb + "|" + lote.numero;
        lote.data = agora();
        NodeList notas = envioLote.getElementsByTagNameNS("*", "infNFSe");
        for (int i = 0; i < notas.getLength(); i++) {
            Element inf = (Element) notas.item(i);
            Nota n = new Nota();
            n.numero = SEQUENCIA.incrementAndGet();
            n.cnpj = texto(elemento(inf, "prest"), "CNPJ");
            n.valor = texto(elemento(inf, "total"), "vtNF");
            n.codigo = codigo(amb + n.numero + serializar(inf));
            n.chave = String.format("43%s%s98001%09d1%09d", lote.data.substring(2, 7).replace("-", ""), lote.cnpj,
                    n.numero % 1000000000L, Long.parseLong(n.codigo, 16) % 1000000000L);
            if (!n.cnpj.equals(lote.cnpj)) {
                n.critica = "CNPJ do prestador difere do CNPJ do lote.";
            } else if (n.valor.isEmpty() || Double.parseDouble(n.valor) <= 0) {
                n.critica = "Valor total da NFS-e (vtNF) nao informado.";
            }
            lote.notas.add(n);
            NOTAS.put(amb + "|" + n.chave, n);
        }
        synchronized (LOTES) {
            LOTES.put(lote.protocolo, lote);
        }
        return "<confirmaLote><cLote>" + lote.numero + "</cLote><sit>100</sit><dhRecbto>" + lote.data + "</dhRecbto></confirmaLote>";
    }

    static String infiscCritica(String amb, String cnpj, String cLote) {
        Lote lote = LOTES.get(amb + "|" + cLote);
        if (lote == null || !lote.cnpj.equals(cnpj)) {
            return "<resultadoLote><cLote>" + esc(cLote) + "</cLote><sit>200</sit><mot>Lote inexistente para o CNPJ informado.</mot></resultadoLote>";
        }
        StringBuilder sb = new StringBuilder("<resultadoLote><cLote>" + lote.numero + "</cLote><sit>100</sit>");
        for (Nota n : lote.notas) {
            if (n.critica != null) {
                sb.append("<NFSe><sit>200</sit><mot>").append(n.critica).append("</mot></NFSe>");
            } else {
                sb.append("<NFSe><chvAcessoNFSe>").append(n.chave).append("</chvAcessoNFSe><sit>").append(n.cancelada ? 101 : 100)
                        .append("</sit><nNFS-e>").append(n.numero).append("</nNFS-e><cVerificacao>").append(n.codigo)
                        .append("</cVerificacao><vtNF>").append(n.valor).append("</vtNF></NFSe>");
            }
        }
        return sb.append("</resultadoLote>").toString();
    }

    static String infiscAnular(String amb, Element pedido) {
        String chave = texto(pedido, "chvAcessoNFS-e");
        String resposta = "<resPedAnulaNFSe><chvAcessoNFS-e>" + esc(chave) + "</chvAcessoNFS-e>";
        if (!assinaturaValida(pedido)) {
            return resposta + "<sit>200</sit><mot>Assinatura do pedido invalida.</mot></resPedAnulaNFSe>";
        }
        synchronized (LOTES) {
            Nota n = NOTAS.get(amb + "|" + chave);
            if (n == null || n.critica != null || !n.cnpj.equals(texto(pedido, "CNPJ"))) {
                return resposta + "<sit>200</sit><mot>NFS-e inexistente para o CNPJ informado.</mot></resPedAnulaNFSe>";
            }
            if (n.cancelada) {
                return resposta + "<sit>200</sit><mot>NFS-e ja anulada.</mot></resPedAnulaNFSe>";
            }
            n.cancelada = true;
        }
        return resposta + "<sit>100</sit><dhAnula>" + agora() + "</dhAnula></resPedAnulaNFSe>";
    }
}
