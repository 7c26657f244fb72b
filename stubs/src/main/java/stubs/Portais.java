package stubs;

import static stubs.Servidor.esc;
import static stubs.Servidor.responder;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the state tax portals (SEFAZ) that JBNFeSef drives through Chrome: the national NF-e portal,
 * SC, RS, MT and MS. Pages carry the ids and nesting the drivers look up; answers come from the NF-e and
 * accounts of dados.txt.
 */
public class Portais {

    // campos de uma linha 'nfe' de dados.txt
    static final int CHAVE = 1, CNPJ_EMIT = 2, IE_EMIT = 3, CNPJ_DEST = 4, IE_DEST = 5, DATA = 6, TIPO = 7, VALOR = 8, NOME_EMIT = 9, NOME_DEST = 10;
    static final Random SORTEIO = new Random();

    static void registrar(Map<String, Servidor.Portal> portais) {
        portais.put("www\\.nfe\\.fazenda\\.gov\\.br(:80)?", Portais::nacional);
        portais.put("tributario\\.sef\\.sc\\.gov\\.br(:443)?", Portais::sc);
    }

    // ---------------------------------------------------------------- Portal nacional: consulta completa (STRIP)

    static void nacional(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        Map<String, String> form = campos(new String(corpo, StandardCharsets.UTF_8));
        if (caminho.equalsIgnoreCase("/portal/consultaImpressao.aspx")) {
            String[] nfe = nfe(cookie(ex, "consultaChave"));
            if (nfe == null) {
                html(ex, "<form id=\"form1\"><div>Sessao expirada: consulte a NF-e novamente.</div></form>");
                return;
            }
            html(ex, "<form id=\"form1\"><div>Portal da Nota Fiscal Eletr\u00f4nica</div><div>Consulta completa</div>"
                    + "<div><a href=\"javascript:window.print()\">Imprimir</a></div><div>Chave de acesso " + nfe[CHAVE] + "</div><div>"
                    + "<p>Chave de Acesso: " + nfe[CHAVE] + "</p><p>N\u00famero: " + Integer.parseInt(nfe[CHAVE].substring(25, 34)) + "</p>"
                    + "<p>Data de Emiss\u00e3o: " + nfe[DATA] + "</p><p>Tipo: " + (nfe[TIPO].equals("E") ? "0 - Entrada" : "1 - Sa\u00edda") + "</p>"
                    + "<p>Emitente: " + nfe[NOME_EMIT] + " CNPJ " + nfe[CNPJ_EMIT] + " IE " + nfe[IE_EMIT] + "</p>"
                    + "<p>Destinat\u00e1rio: " + nfe[NOME_DEST] + " CNPJ " + nfe[CNPJ_DEST] + " IE " + nfe[IE_DEST] + "</p>"
                    + "<p>Valor Total da Nota: " + nfe[VALOR] + "</p></div></form>");
            return;
        }
        String mensagem = "";
        if (ex.getRequestMethod().equals("POST")) {
            String[] nfe = nfe(form.get("chave"));
            if (!captcha(form.get("captchaId")).equalsIgnoreCase(form.getOrDefault("captcha", ""))) {
                mensagem = "C\u00f3digo da imagem inv\u00e1lido. Tente novamente.";
            } else if (nfe == null) {
                mensagem = "NF-e inexistente na base nacional.";
            } else {
                ex.getResponseHeaders().add("Set-Cookie", "consultaChave=" + nfe[CHAVE] + "; Path=/portal");
                html(ex, "<h2>Consulta completa</h2><p>NF-e " + nfe[CHAVE] + " de " + esc(nfe[NOME_EMIT]) + ", autorizada.</p>"
                        + "<a id=\"ContentPlaceHolder1_hplImprimir\" href=\"consultaImpressao.aspx?tipoConsulta=completa\">Imprimir</a>");
                return;
            }
        }
        int id = SORTEIO.nextInt(1000000);
        html(ex, "<form method=\"post\" action=\"consulta.aspx?tipoConsulta=completa\"><div id=\"topo\">Portal da Nota Fiscal Eletr\u00f4nica</div>"
                + "<div id=\"menu\">Servi\u00e7os | Consultas</div><div id=\"conteudo\"><p>" + mensagem + "</p>"
                + "<div id=\"ContentPlaceHolder1_pnlInformacoesConsulta\"><label>Chave de Acesso</label>"
                + "<input id=\"ContentPlaceHolder1_txtChaveAcessoCompleta\" name=\"chave\">"
                + "<input type=\"hidden\" name=\"captchaId\" value=\"" + id + "\"><p>Digite o c\u00f3digo da imagem: "
                + "<b id=\"ContentPlaceHolder1_imgCaptcha\">" + captcha(String.valueOf(id)) + "</b></p>"
                + "<input id=\"ContentPlaceHolder1_txtCaptcha\" name=\"captcha\">"
                + "<input type=\"submit\" id=\"ContentPlaceHolder1_btnConsultar\" value=\"Continuar\"></div></div></form>");
    }

    /** O codigo que a 'imagem' do captcha de numero 'id' mostra. */
    static String captcha(String id) throws Exception {
        return Nfse.codigo("captcha" + id).substring(0, 5);
    }

    // ---------------------------------------------------------------- SEF/SC: SAT (LISTA SC) e download do XML (DOWNLOADSC)

    static void sc(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String c = caminho.toLowerCase();
        Map<String, String> form = campos(new String(corpo, StandardCharsets.UTF_8));
        if (c.equals("/tax.net/tax.net.nfe/ssl/nfe_downloadxml.ashx")) {
            String[] nfe = nfe(campos(ex.getRequestURI().getRawQuery()).get("id"));
            if (nfe == null) {
                html(ex, "<span id=\"txtMessage\">Chave de Acesso n\u00e3o encontrada na base de dados!</span>");
            } else {
                anexo(ex, nfe[CHAVE] + ".zip", zip(nfe[CHAVE] + ".xml", xmlNfe(nfe).getBytes(StandardCharsets.UTF_8)));
            }
            return;
        }
        String usuario = cookie(ex, "satUsuario");
        if (c.equals("/tax.net/login.aspx")) {
            String mensagem = "";
            if (ex.getRequestMethod().equals("POST")) {
                if (conta("SC", form.get("usuario"), form.get("senha"))) {
                    ex.getResponseHeaders().add("Set-Cookie", "satUsuario=" + form.get("usuario") + "; Path=/");
                    redirecionar(ex, "https://tributario.sef.sc.gov.br/tax.net/default.aspx");
                    return;
                }
                mensagem = "Usu\u00e1rio ou senha inv\u00e1lidos.";
            }
            html(ex, "<h2>SAT - Sistema de Administra\u00e7\u00e3o Tribut\u00e1ria</h2><p id=\"ctl00_Body_ctl00_lblMensagem\">" + mensagem + "</p>"
                    + "<form method=\"post\" action=\"/tax.NET/Login.aspx\">Usu\u00e1rio <input id=\"ctl00_Body_ctl00_tbxUserId\" name=\"usuario\">"
                    + " Senha <input type=\"password\" id=\"ctl00_Body_ctl00_tbxUserPassword\" name=\"senha\">"
                    + " <input type=\"submit\" id=\"ctl00_Body_ctl00_btnLogin\" value=\"Entrar\"></form>");
        } else if (usuario == null) {
            redirecionar(ex, "https://tributario.sef.sc.gov.br/tax.NET/Login.aspx");
        } else if (c.equals("/tax.net/default.aspx")) {
            html(ex, "<h2>SAT</h2><p>Bem-vindo, " + esc(usuario) + ".</p>");
        } else if (c.equals("/tax.net/tax.net.nfe/nfe_consultaonlinecc.aspx") && ex.getRequestMethod().equals("POST")) {
            boolean emitidas = "1".equals(form.get("operacao"));
            String cnpj = form.getOrDefault(emitidas ? "cnpjEmitente" : "cnpjDestinatario", "").replaceAll("[^0-9]", "");
            List<String[]> notas = new ArrayList<>();
            String erro = cnpj.length() != 14 ? "Informe o CNPJ do " + (emitidas ? "emitente." : "destinat\u00e1rio.") : "";
            if (erro.isEmpty()) {
                try {
                    notas = notas("42", form.get("inicio"), form.get("fim"), n -> n[emitidas ? CNPJ_EMIT : CNPJ_DEST].equals(cnpj));
                } catch (java.text.ParseException pe) {
                    erro = "Per\u00edodo inv\u00e1lido.";
                }
            }
            if (erro.isEmpty() && form.containsKey("exportar")) {
                StringBuilder planilha = new StringBuilder("Chave de Acesso\tEmitente\tCNPJ Emitente\tDestinat\u00e1rio\tCNPJ Destinat\u00e1rio\tEmiss\u00e3o\tValor\r\n");
                for (String[] n : notas) {
                    planilha.append(n[CHAVE]).append('\t').append(n[NOME_EMIT]).append('\t').append(n[CNPJ_EMIT]).append('\t')
                            .append(n[NOME_DEST]).append('\t').append(n[CNPJ_DEST]).append('\t').append(n[DATA]).append('\t').append(n[VALOR]).append("\r\n");
                }
                anexo(ex, "SAT_NFe_" + System.currentTimeMillis() + ".zip", zip("ConsultaNFe.xls", planilha.toString().getBytes(StandardCharsets.ISO_8859_1)));
                return;
            }
            StringBuilder sb = new StringBuilder("<div id=\"ListaMensagensErro\">" + (erro.isEmpty() ? notas.size() + " NF-e encontrada(s)." : erro) + "</div>");
            if (erro.isEmpty()) {
                sb.append("<table><tr><th>Chave</th><th>Emitente</th><th>Destinat\u00e1rio</th><th>Emiss\u00e3o</th><th>Valor</th></tr>");
                for (String[] n : notas) {
                    sb.append("<tr><td>").append(n[CHAVE]).append("</td><td>").append(n[NOME_EMIT]).append("</td><td>").append(n[NOME_DEST])
                            .append("</td><td>").append(n[DATA]).append("</td><td>").append(n[VALOR]).append("</td></tr>");
                }
                sb.append("</table><form method=\"post\" action=\"Nfe_ConsultaOnlineCC.aspx\">");
                for (Map.Entry<String, String> e : form.entrySet()) {
                    sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
                }
                sb.append("<input type=\"submit\" id=\"ctl00_ctl00_Main_Main_btnExportar\" name=\"exportar\" value=\"Exportar\"></form>");
            }
            responder(ex, 200, "text/html", sb.toString());
        } else if (c.equals("/tax.net/tax.net.nfe/nfe_consultaonlinecc.aspx")) {
            html(ex, "<h2>Consulta de NF-e</h2><form id=\"frmConsulta\">"
                    + "<p>Opera\u00e7\u00e3o <select id=\"ctl00_ctl00_Main_Main_ddlOperacao\" name=\"operacao\" onchange=\"configContribuintes(this.value, "
                    + "'divEmitente', 'divOutrosEmitente', 'divDestinatario', 'divOutrosDestinatario', 'spaTituloEmitente')\">"
                    + "<option value=\"0\">Destinat\u00e1rio</option><option value=\"1\">Notas emitidas</option></select>"
                    + " <span id=\"spaTituloEmitente\">Destinat\u00e1rio</span></p>"
                    + "<div id=\"divEmitente\" style=\"display:none\">CNPJ do emitente <input id=\"ctl00_ctl00_Main_Main_txtCpfCnpjEmitente\" name=\"cnpjEmitente\"></div>"
                    + "<div id=\"divOutrosEmitente\">Emitente (opcional) <input name=\"outroEmitente\"></div>"
                    + "<div id=\"divDestinatario\">CNPJ do destinat\u00e1rio <input id=\"ctl00_ctl00_Main_Main_txtCpfCnpjDestinatario\" name=\"cnpjDestinatario\"></div>"
                    + "<div id=\"divOutrosDestinatario\" style=\"display:none\">Destinat\u00e1rio (opcional) <input name=\"outroDestinatario\"></div>"
                    + "<p>Per\u00edodo <input id=\"ctl00_ctl00_Main_Main_txtPerInicial\" name=\"inicio\" value=\"" + hoje() + "\"> a "
                    + "<input id=\"ctl00_ctl00_Main_Main_txtPerFinal\" name=\"fim\" value=\"" + hoje() + "\"></p>"
                    + "<input type=\"button\" id=\"ctl00_ctl00_Main_Main_btnPesquisar\" value=\"Pesquisar\" onclick=\"pesquisar()\"></form>"
                    + "<div id=\"divResultado\"><div id=\"ListaMensagensErro\"></div></div>"
                    // a pesquisa atualiza so o resultado, sem recarregar a pagina
                    + "<script>function pesquisar() { fetch('Nfe_ConsultaOnlineCC.aspx', {method: 'POST', body: new URLSearchParams("
                    + "new FormData(document.getElementById('frmConsulta')))}).then(r => r.text()).then(t => { document.getElementById('divResultado').innerHTML = t; }); }"
                    + " function configContribuintes(op, emit, outrosEmit, dest, outrosDest, titulo) { var e = op == '1';"
                    + " document.getElementById(emit).style.display = e ? '' : 'none'; document.getElementById(outrosEmit).style.display = e ? 'none' : '';"
                    + " document.getElementById(dest).style.display = e ? 'none' : ''; document.getElementById(outrosDest).style.display = e ? '' : 'none';"
                    + " document.getElementById(titulo).innerHTML = e ? 'Emitente' : 'Destinat\u00e1rio'; }</script>");
        } else {
            responder(ex, 404, "text/html", "P\u00e1gina n\u00e3o encontrada");
        }
    }

    static String xmlNfe(String[] n) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe>"
                + "<infNFe Id=\"NFe" + n[CHAVE] + "\" versao=\"4.00\"><ide><cUF>" + n[CHAVE].substring(0, 2) + "</cUF><nNF>"
                + Integer.parseInt(n[CHAVE].substring(25, 34)) + "</nNF><dhEmi>" + n[DATA] + "</dhEmi><tpNF>" + (n[TIPO].equals("E") ? 0 : 1)
                + "</tpNF></ide><emit><CNPJ>" + n[CNPJ_EMIT] + "</CNPJ><xNome>" + esc(n[NOME_EMIT]) + "</xNome><IE>" + n[IE_EMIT] + "</IE></emit>"
                + "<dest><CNPJ>" + n[CNPJ_DEST] + "</CNPJ><xNome>" + esc(n[NOME_DEST]) + "</xNome><IE>" + n[IE_DEST] + "</IE></dest>"
                + "<total><ICMSTot><vNF>" + n[VALOR] + "</vNF></ICMSTot></total></infNFe></NFe>"
                + "<protNFe versao=\"4.00\"><infProt><chNFe>" + n[CHAVE] + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
    }

    // ---------------------------------------------------------------- utilitarios

    static String[] nfe(String chave) throws Exception {
        for (String[] n : Servidor.dados("nfe")) {
            if (n[CHAVE].equals(chave)) {
                return n;
            }
        }
        return null;
    }

    /** NF-e da UF (codigo da chave) no periodo dd/MM/yyyy, inclusive, que atendem ao filtro. */
    static List<String[]> notas(String uf, String inicio, String fim, Predicate<String[]> filtro) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        f.setLenient(false);
        List<String[]> notas = new ArrayList<>();
        for (String[] n : Servidor.dados("nfe")) {
            if (n[CHAVE].startsWith(uf) && !f.parse(n[DATA]).before(f.parse(inicio)) && !f.parse(n[DATA]).after(f.parse(fim)) && filtro.test(n)) {
                notas.add(n);
            }
        }
        return notas;
    }

    static boolean conta(String portal, String login, String senha) throws Exception {
        for (String[] c : Servidor.dados("conta")) {
            if (c[1].equals(portal) && c[2].equals(login) && c[3].equals(senha)) {
                return true;
            }
        }
        return false;
    }

    static String hoje() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
    }

    static Map<String, String> campos(String texto) throws Exception {
        Map<String, String> campos = new HashMap<>();
        if (texto != null && !texto.isEmpty()) {
            for (String par : texto.split("&")) {
                String[] kv = par.split("=", 2);
                campos.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return campos;
    }

    static String cookie(HttpExchange ex, String nome) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith(nome + "=")) {
                    return c.substring(nome.length() + 1);
                }
            }
        }
        return null;
    }

    static void html(HttpExchange ex, String corpo) throws Exception {
        responder(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>SEFAZ</title></head><body>" + corpo + "</body></html>");
    }

    static void redirecionar(HttpExchange ex, String url) throws Exception {
        ex.getResponseHeaders().set("Location", url);
        responder(ex, 302, "text/html", "");
    }

    static void anexo(HttpExchange ex, String nome, byte[] dados) throws Exception {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + nome + "\"");
        responder(ex, 200, "application/zip", dados);
    }

    static byte[] zip(String nome, byte[] conteudo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(nome));
            z.write(conteudo);
            z.closeEntry();
        }
        return out.toByteArray();
    }
}
