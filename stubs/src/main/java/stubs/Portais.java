// Stand-in for the state tax portals (SEFAZ), served by Servidor; see the README.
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
        portais.put("www\\.sefaz\\.rs\\.gov\\.br(:443)?", Portais::rs);
        portais.put("www\\.sefaz\\.mt\\.gov\\.br(:443)?", Portais::mt);
        portais.put("efazenda\\.servicos\\.ms\\.gov\\.br(:443)?", Portais::ms);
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
        // The captcha code is written into the page as text. The national portal does not show its
        // code as text.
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
                if (conta("SC", form.get("usuario"), form.get("senha")) != null) {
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
            // mensagem|resultado: a pagina troca o texto de ListaMensagensErro e o conteudo de divResultado
            StringBuilder sb = new StringBuilder((erro.isEmpty() ? notas.size() + " NF-e encontrada(s)." : erro) + "|");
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
                    + "<div id=\"ListaMensagensErro\"></div><div id=\"divResultado\"></div>"
                    // a pesquisa atualiza so o resultado, sem recarregar a pagina, antes de o clique terminar
                    + "<script>function pesquisar() { var r = new XMLHttpRequest(); r.open('POST', 'Nfe_ConsultaOnlineCC.aspx', false);"
                    + " r.send(new URLSearchParams(new FormData(document.getElementById('frmConsulta')))); var i = r.responseText.indexOf('|');"
                    + " document.getElementById('ListaMensagensErro').innerHTML = r.responseText.substring(0, i);"
                    + " document.getElementById('divResultado').innerHTML = r.responseText.substring(i + 1); }"
                    + " function configContribuintes(op, emit, outrosEmit, dest, outrosDest, titulo) { var e = op == '1';"
                    + " document.getElementById(emit).style.display = e ? '' : 'none'; document.getElementById(outrosEmit).style.display = e ? 'none' : '';"
                    + " document.getElementById(dest).style.display = e ? 'none' : ''; document.getElementById(outrosDest).style.display = e ? '' : 'none';"
                    + " document.getElementById(titulo).innerHTML = e ? 'Emitente' : 'Destinat\u00e1rio'; }</script>");
        } else {
            responder(ex, 404, "text/html", "P\u00e1gina n\u00e3o encontrada");
        }
    }

    // ---------------------------------------------------------------- SEFAZ/RS: e-CAC (LISTA RS)

    static void rs(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String c = caminho.toLowerCase();
        Map<String, String> form = campos(new String(corpo, StandardCharsets.UTF_8));
        Map<String, String> query = campos(ex.getRequestURI().getRawQuery());
        String login = cookie(ex, "rsLogin") != null ? cookie(ex, "rsLogin") : form.getOrDefault("cnpj", "").isEmpty() ? form.get("cpf") : form.get("cnpj");
        String[] conta = conta("RS", login, null);
        if (c.equals("/login/loginecac.aspx") && ex.getRequestMethod().equals("POST")) {
            boolean valida = conta != null && conta[3].equals(form.get("senha"));
            if (query.containsKey("validar")) {
                responder(ex, 200, "text/plain", valida ? "OK" : "Usu\u00e1rio ou senha incorretos. Verifique a senha informada.");
            } else if (valida) {
                ex.getResponseHeaders().add("Set-Cookie", "rsLogin=" + conta[2] + "; Path=/");
                redirecionar(ex, "https://www.sefaz.rs.gov.br/Portal/Vinculos.aspx");
            } else {
                redirecionar(ex, "https://www.sefaz.rs.gov.br/Login/LoginEcac.aspx");
            }
        } else if (c.equals("/login/loginecac.aspx")) {
            html(ex, "<h2>e-CAC</h2><form id=\"frmLogin\" method=\"post\" action=\"LoginEcac.aspx\"><div id=\"painelConteudo\"><table><tbody><tr><td>"
                    + "<fieldset><div><table><tbody><tr><td><fieldset><div>"
                    + "<table><tbody><tr><td><label><input type=\"radio\" name=\"tipo\" id=\"radioPJ_ecac\" onclick=\"tipoLogin('cnpj')\">Pessoa Jur\u00eddica</label>"
                    + " <label><input type=\"radio\" name=\"tipo\" id=\"radioPF_ecac\" onclick=\"tipoLogin('cpf')\">Pessoa F\u00edsica</label></td></tr></tbody></table>"
                    + "<table id=\"tr_ecac_cnpj\" style=\"display:none\"><tbody><tr><td>CNPJ</td><td><input name=\"cnpj\"></td></tr></tbody></table>"
                    + "<table id=\"tr_ecac_cpf\" style=\"display:none\"><tbody><tr><td>CPF</td><td><input name=\"cpf\"></td></tr></tbody></table>"
                    + "<table><tbody><tr><td>Informe a senha de acesso ao e-CAC.</td></tr></tbody></table>"
                    + "<table><tbody><tr><td>Senha</td><td><input type=\"password\" name=\"senha\"></td></tr>"
                    + "<tr><td></td><td><input type=\"button\" value=\"Entrar\" onclick=\"entrar()\"></td></tr></tbody></table>"
                    + "</div></fieldset></td></tr></tbody></table></div></fieldset></td></tr></tbody></table></div></form>"
                    + "<script>function tipoLogin(t) { document.getElementById('tr_ecac_cnpj').style.display = t == 'cnpj' ? '' : 'none';"
                    + " document.getElementById('tr_ecac_cpf').style.display = t == 'cpf' ? '' : 'none'; }"
                    + " function entrar() { var f = document.getElementById('frmLogin'); var r = new XMLHttpRequest(); r.open('POST', 'LoginEcac.aspx?validar=1', false);"
                    + " r.send(new URLSearchParams(new FormData(f))); if (r.responseText != 'OK') { alert(r.responseText); return; } f.submit(); }</script>");
        } else if (conta == null) {
            redirecionar(ex, "https://www.sefaz.rs.gov.br/Login/LoginEcac.aspx");
        } else if (c.equals("/portal/vinculos.aspx")) {
            StringBuilder sb = new StringBuilder("<h2>e-CAC</h2><div id=\"btnIES\"><ul><li><a href=\"#\" onclick=\"document.getElementById('listaIES').style.display = '';"
                    + " return false;\"><span>Selecionar v\u00ednculo</span></a></li></ul></div><div id=\"listaIES\" style=\"display:none\"><ul>");
            for (String cnpj : conta[4].split(",")) {
                sb.append("<li><a href=\"Consultas.aspx?cnpj=").append(cnpj).append("\">")
                        .append(cnpj.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5")).append("</a></li>");
            }
            html(ex, sb.append("</ul></div>").toString());
        } else if (c.equals("/portal/consultas.aspx") && conta[4].contains(query.getOrDefault("cnpj", "-"))) {
            ex.getResponseHeaders().add("Set-Cookie", "rsCnpj=" + query.get("cnpj") + "; Path=/");
            StringBuilder abas = new StringBuilder("<ul>");
            String[] nomes = {"Cadastro", "Declara\u00e7\u00f5es", "D\u00e9bitos", "Parcelamentos", "NF-e / NFC-e / MDF-e"};
            for (int i = 1; i <= 5; i++) {
                abas.append("<li id=\"tab_").append(i).append("\" onclick=\"mostraAba(").append(i).append(")\"><b>").append(nomes[i - 1]).append("</b></li>");
            }
            String[] opcoes = {"Emitidas - Entrada", "Destinadas - Entrada", "Emitidas - Sa\u00edda", "Destinadas - Sa\u00edda"};
            StringBuilder tabela = new StringBuilder();
            for (int i = 1; i <= 4; i++) {
                tabela.append("<tr><td><label><input type=\"radio\" name=\"opcao\" value=\"").append(i).append("\">").append(opcoes[i - 1]).append("</label></td></tr>");
            }
            int id = SORTEIO.nextInt(1000000);
            html(ex, abas + "</ul><div id=\"aba_1\">Dados cadastrais de " + query.get("cnpj") + "</div>"
                    + "<div id=\"NFe\" style=\"display:none\"><fieldset><legend>Consulta de NF-e</legend><div>"
                    + "<fieldset><legend>Tipo</legend><div><table><tbody>" + tabela + "</tbody></table></div></fieldset>"
                    + "<fieldset id=\"NFeCancelada\"><legend>Canceladas</legend><div><table><tbody><tr><td>"
                    + "<label><input type=\"radio\" name=\"canceladas\" value=\"N\" checked>N\u00e3o incluir</label>"
                    + " <label><input type=\"radio\" name=\"canceladas\" value=\"S\">Incluir canceladas</label></td></tr></tbody></table></div></fieldset>"
                    + "</div></fieldset><p>Per\u00edodo <input id=\"DtPeriodoInicio\"> a <input id=\"DtPeriodoFim\"></p>"
                    + "<p>Digite o c\u00f3digo: <b id=\"captchaImagem\">" + captcha(String.valueOf(id)) + "</b><input type=\"hidden\" id=\"captchaId\" value=\"" + id + "\">"
                    + " <input id=\"captchaCode\" onkeydown=\"if (event.key == 'Enter') consultar()\"></p><div id=\"resultado\"></div></div>"
                    + "<script>function mostraAba(n) { document.getElementById('aba_1').style.display = n == 1 ? '' : 'none';"
                    + " document.getElementById('NFe').style.display = n == 5 ? '' : 'none'; }"
                    + " function valor(id) { return document.getElementById(id).value; }"
                    + " function marcado(nome) { var r = document.querySelector('input[name=' + nome + ']:checked'); return r ? r.value : ''; }"
                    + " function consultar() { var f = new URLSearchParams(); f.append('ini', valor('DtPeriodoInicio')); f.append('fim', valor('DtPeriodoFim'));"
                    + " f.append('opcao', marcado('opcao')); f.append('canceladas', marcado('canceladas')); f.append('captcha', valor('captchaCode'));"
                    + " f.append('captchaId', valor('captchaId')); document.getElementById('captchaCode').blur();"
                    + " fetch('ConsultaNFe.aspx', {method: 'POST', body: f}).then(r => r.text()).then(t => { var p = t.split('|');"
                    + " document.getElementById('captchaId').value = p[0]; document.getElementById('captchaImagem').innerHTML = p[1];"
                    + " document.getElementById('captchaCode').value = ''; if (p[2] == '!') { alert(p[3]); } else { document.getElementById('resultado').innerHTML = p[3]; } }); }"
                    + "</script>");
        } else if (c.equals("/portal/consultanfe.aspx") || c.equals("/portal/exportarextratonfe.aspx")) {
            Map<String, String> p = c.endsWith("consultanfe.aspx") ? form : query;
            String cnpj = cookie(ex, "rsCnpj");
            int opcao = Integer.parseInt(p.getOrDefault("opcao", "0").isEmpty() ? "0" : p.get("opcao"));
            List<String[]> notas = new ArrayList<>();
            String erro = opcao == 0 ? "Selecione o tipo de consulta." : "";
            if (c.endsWith("consultanfe.aspx") && !captcha(p.get("captchaId")).equalsIgnoreCase(p.getOrDefault("captcha", ""))) {
                erro = "C\u00f3digo de verifica\u00e7\u00e3o incorreto.";
            }
            try {
                notas = notas("43", p.get("ini"), p.get("fim"), n -> n[opcao % 2 == 1 ? CNPJ_EMIT : CNPJ_DEST].equals(cnpj) && n[TIPO].equals(opcao <= 2 ? "E" : "S"));
            } catch (java.text.ParseException pe) {
                erro = erro.isEmpty() ? "Per\u00edodo inv\u00e1lido." : erro;
            }
            if (erro.isEmpty() && notas.isEmpty()) {
                erro = "N\u00e3o foram localizadas NFes para os par\u00e2metros informados.";
            }
            if (c.endsWith("exportarextratonfe.aspx")) {
                StringBuilder extrato = new StringBuilder("Chave de Acesso;Emitente;Destinat\u00e1rio;Emiss\u00e3o;Valor\r\n");
                for (String[] n : notas) {
                    extrato.append(n[CHAVE]).append(';').append(n[CNPJ_EMIT]).append(';').append(n[CNPJ_DEST]).append(';').append(n[DATA]).append(';').append(n[VALOR]).append("\r\n");
                }
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"ExtratoNFe.txt\"");
                responder(ex, 200, "application/octet-stream", extrato.toString().getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            int id = SORTEIO.nextInt(1000000);
            String consulta = "ini=" + p.get("ini") + "&fim=" + p.get("fim") + "&opcao=" + opcao + "&canceladas=" + p.get("canceladas");
            responder(ex, 200, "text/plain", id + "|" + captcha(String.valueOf(id)) + "|" + (erro.isEmpty()
                    ? "=|<p>" + notas.size() + " NF-e localizada(s).</p><input type=\"button\" id=\"btnExportarExtNfe\" value=\"Exportar extrato\""
                            + " onclick=\"location.href = 'ExportarExtratoNFe.aspx?" + consulta + "'\">"
                    : "!|" + erro));
        } else {
            responder(ex, 404, "text/html", "P\u00e1gina n\u00e3o encontrada");
        }
    }

    // ---------------------------------------------------------------- SEFAZ/MT: contabilista, NF-e destinadas (LISTA MT)

    static final int POR_PAGINA = 2;

    static void mt(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        Map<String, String> form = campos(new String(corpo, StandardCharsets.UTF_8));
        Map<String, String> query = campos(ex.getRequestURI().getRawQuery());
        if (caminho.equals("/acessoweb/login/LoginUsuarioContabilista.jsp")) {
            String mensagem = "";
            if (ex.getRequestMethod().equals("POST")) {
                if (conta("MT", form.get("login"), form.get("senha")) != null) {
                    ex.getResponseHeaders().add("Set-Cookie", "mtUsuario=" + form.get("login") + "; Path=/");
                    redirecionar(ex, "https://www.sefaz.mt.gov.br/acessoweb/menu/ViewApp.jsp");
                    return;
                }
                mensagem = "Login ou senha inv\u00e1lidos.";
            }
            html(ex, "<div id=\"topo\">SEFAZ-MT</div><div id=\"aviso\" style=\"position:absolute; top:40px; left:40px; width:420px; background:#ffc; border:1px solid #888; z-index:10\">"
                    + "<div><a href=\"#\" onclick=\"document.getElementById('aviso').style.display = 'none'; return false;\">Fechar</a></div>"
                    + "<div>Aviso: mantenha seus dados cadastrais atualizados.</div></div><center><center>"
                    + "<form method=\"post\" action=\"LoginUsuarioContabilista.jsp?tipoUsuario=1\"><table><tbody>"
                    + "<tr><td colspan=\"2\">Acesso do contabilista</td></tr><tr><td colspan=\"2\">" + mensagem + "</td></tr>"
                    + "<tr><td>Login</td><td><font><input name=\"login\"></font></td></tr>"
                    + "<tr><td>Senha</td><td><font><input type=\"password\" name=\"senha\"></font></td></tr>"
                    + "<tr><td></td><td><input type=\"submit\" id=\"btnEntrar\" value=\"Entrar\"></td></tr></tbody></table></form></center></center>");
        } else if (cookie(ex, "mtUsuario") == null) {
            redirecionar(ex, "https://www.sefaz.mt.gov.br/acessoweb/login/LoginUsuarioContabilista.jsp?tipoUsuario=1");
        } else if (caminho.equals("/acessoweb/menu/ViewApp.jsp")) {
            html(ex, "<h2>Menu do contabilista</h2><a href=\"/nfe/portal/consultanfectbndest\">NF-e destinadas</a>");
        } else if (caminho.equals("/nfe/portal/consultanfectbndest") && query.containsKey("inscricao")) {
            // linhas|paginacao da pagina pedida
            String ie = query.get("inscricao").replaceAll("[^0-9]", "");
            boolean porIe = "ie".equals(query.get("tipoDocumento"));
            List<String[]> notas = notas("51", query.get("inicio"), query.get("fim"), n -> n[porIe ? IE_DEST : CNPJ_DEST].equals(ie));
            int pagina = Integer.parseInt(query.get("pagina"));
            int paginas = Math.max(1, (notas.size() + POR_PAGINA - 1) / POR_PAGINA);
            StringBuilder sb = new StringBuilder();
            for (String[] n : notas.subList(Math.min(notas.size(), (pagina - 1) * POR_PAGINA), Math.min(notas.size(), pagina * POR_PAGINA))) {
                sb.append("<tr><td><a href=\"#\">").append(n[CHAVE].replaceAll("(\\d{4})", "$1 ").trim()).append("</a></td><td>").append(n[NOME_EMIT])
                        .append("</td><td>").append(n[DATA]).append("</td></tr>");
            }
            sb.append("|P\u00e1gina ").append(pagina).append(" de ").append(paginas).append("|");
            if (pagina > 1) {
                sb.append("<a href=\"#\" onclick=\"consultar(").append(pagina - 1).append("); return false;\">Anterior</a> ");
            }
            if (pagina < paginas) {
                sb.append("<a href=\"#\" onclick=\"consultar(").append(pagina + 1).append("); return false;\">Pr\u00f3ximo</a>");
            }
            responder(ex, 200, "text/html", sb.toString());
        } else if (caminho.equals("/nfe/portal/consultanfectbndest")) {
            // a consulta e cada pagina atualizam a tabela antes de o clique terminar
            html(ex, "<center><form id=\"frmConsulta\" onsubmit=\"consultar(1); return false;\"><table><tbody>"
                    + "<tr><td><label><input type=\"radio\" name=\"tipoDocumento\" id=\"tipoDocumentoCnpj\" value=\"cnpj\" checked>CNPJ</label>"
                    + " <label><input type=\"radio\" name=\"tipoDocumento\" id=\"tipoDocumentoInscricaoEstadual\" value=\"ie\">Inscri\u00e7\u00e3o Estadual</label></td></tr>"
                    + "<tr><td><input id=\"parmInscricao\" name=\"inscricao\"></td></tr>"
                    + "<tr><td id=\"data\"><input name=\"inicio\"> a <input name=\"fim\"></td></tr></tbody></table>"
                    + "<table><tbody><tr><td><div><input type=\"submit\" value=\"Consultar\"> <input type=\"reset\" value=\"Limpar\"></div></td></tr></tbody></table>"
                    + "<table id=\"row\"><thead><tr><th>Chave de acesso</th><th>Emitente</th><th>Emiss\u00e3o</th></tr></thead><tbody></tbody></table>"
                    + "<div><span></span> <span></span></div></form></center>"
                    + "<script>function consultar(pagina) { var f = document.getElementById('frmConsulta'); var r = new XMLHttpRequest();"
                    + " r.open('GET', 'consultanfectbndest?' + new URLSearchParams(new FormData(f)) + '&pagina=' + pagina, false); r.send();"
                    + " var p = r.responseText.split('|'); document.querySelector('#row tbody').innerHTML = p[0];"
                    + " var spans = f.querySelectorAll('div > span'); spans[0].innerHTML = p[1]; spans[1].innerHTML = p[2]; }</script>");
        } else {
            responder(ex, 404, "text/html", "P\u00e1gina n\u00e3o encontrada");
        }
    }

    // ---------------------------------------------------------------- SEFAZ/MS: e-Fazenda (LISTA MS)

    static void ms(HttpExchange ex, String host, String caminho, byte[] corpo) throws Exception {
        String c = caminho.toLowerCase();
        Map<String, String> form = campos(new String(corpo, StandardCharsets.UTF_8));
        String cnpj = cookie(ex, "msCnpj");
        if (c.equals("/e-fazenda/login.aspx")) {
            String mensagem = "";
            if (ex.getRequestMethod().equals("POST")) {
                String[] conta = conta("MS", form.get("codigo"), form.get("senha"));
                boolean valida = conta != null && conta[4].equals(form.get("usuario"));
                if (!captcha(form.get("captchaId")).equalsIgnoreCase(form.getOrDefault("captcha", ""))) {
                    mensagem = "C\u00f3digo da imagem inv\u00e1lido.";
                } else if (valida) {
                    ex.getResponseHeaders().add("Set-Cookie", "msCnpj=" + form.get("usuario") + "; Path=/");
                    redirecionar(ex, "https://efazenda.servicos.ms.gov.br/e-fazenda/Banner.aspx");
                    return;
                } else {
                    mensagem = "Usu\u00e1rio, c\u00f3digo de acesso ou senha inv\u00e1lidos.";
                }
            }
            int id = SORTEIO.nextInt(1000000);
            html(ex, "<h2>e-Fazenda</h2><p>" + mensagem + "</p><form method=\"post\" action=\"login.aspx\">"
                    + "<p>CNPJ <input id=\"TXTUsuario\" name=\"usuario\"></p><p>C\u00f3digo de acesso <input id=\"TXTCodAcesso\" name=\"codigo\"></p>"
                    + "<p>Senha <input type=\"password\" id=\"TXTSenha\" name=\"senha\"></p><input type=\"hidden\" name=\"captchaId\" value=\"" + id + "\">"
                    + "<p>C\u00f3digo da imagem: <b id=\"imgCaptcha\">" + captcha(String.valueOf(id)) + "</b> <input id=\"txtValue\" name=\"captcha\"></p>"
                    + "<input type=\"submit\" id=\"BTNEntrar\" value=\"Entrar\"></form>");
        } else if (cnpj == null) {
            redirecionar(ex, "https://efazenda.servicos.ms.gov.br/e-fazenda/login.aspx");
        } else if (c.equals("/e-fazenda/banner.aspx")) {
            html(ex, "<h2>e-Fazenda</h2><p>Sistemas externos:</p><input type=\"image\" id=\"DTLSistemasExternos_ctl02_IMBBannerSE\" alt=\"Informa\u00e7\u00f5es Fiscais\""
                    + " onclick=\"window.open('/InformacoesFiscais/Paginas/Inicio.aspx', 'sistemaExterno'); return false;\">"
                    + "<script>function $(seletor) { var e = document.querySelector(seletor); return {click: function() { e.click(); }}; }</script>");
        } else if (c.equals("/informacoesfiscais/paginas/inicio.aspx")) {
            html(ex, "<h2>Informa\u00e7\u00f5es Fiscais</h2>");
        } else if (c.equals("/informacoesfiscais/paginas/notafiscaleletronica.aspx") && ex.getRequestMethod().equals("POST")) {
            List<String[]> notas = notas("50", form.get("ini"), form.get("fim"), n -> n["D".equals(form.get("tipo")) ? CNPJ_DEST : CNPJ_EMIT].equals(cnpj));
            responder(ex, 200, "text/plain", notas.isEmpty() ? "Nenhum registro para visualizar" : "Exibindo 1 - " + notas.size() + " de " + notas.size());
        } else if (c.equals("/informacoesfiscais/paginas/notafiscaleletronica.aspx")) {
            html(ex, "<div class=\"blockMsg\" id=\"aguarde\" style=\"position:fixed; top:30%; left:40%; background:#fff; border:1px solid\">Aguarde...</div>"
                    + "<h2>Nota Fiscal Eletr\u00f4nica</h2><p>Per\u00edodo <input id=\"periodoIni\"> a <input id=\"periodoFim\" value=\"" + hoje().replace("/", "") + "\"></p>"
                    + "<p><label><input type=\"radio\" name=\"tipo\" id=\"rdEmitente\" checked>Emitente</label>"
                    + " <label><input type=\"radio\" name=\"tipo\" id=\"rdDestinatario\">Destinat\u00e1rio</label></p>"
                    + "<input type=\"button\" id=\"btnConsultar\" value=\"Consultar\" onclick=\"consultar()\"><div id=\"jqGridTableDIVGrid\"></div>"
                    + "<script>function aguarde(v) { document.getElementById('aguarde').style.display = v ? '' : 'none'; } setTimeout(function() { aguarde(false); }, 300);"
                    + " function consultar() { aguarde(true); var f = new URLSearchParams(); f.append('ini', document.getElementById('periodoIni').value);"
                    + " f.append('fim', document.getElementById('periodoFim').value); f.append('tipo', document.getElementById('rdDestinatario').checked ? 'D' : 'E');"
                    + " fetch('NotaFiscalEletronica.aspx', {method: 'POST', body: f}).then(r => r.text()).then(t => {"
                    + " document.getElementById('jqGridTableDIVGrid').innerHTML = '<div id=\"jqGridTableDIVGrid_toppager_right\">' + t + '</div>'; aguarde(false); }); }</script>");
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

    /** A conta do portal com esse login e senha (qualquer senha, quando null), ou null. */
    static String[] conta(String portal, String login, String senha) throws Exception {
        for (String[] c : Servidor.dados("conta")) {
            if (c[1].equals(portal) && c[2].equals(login) && (senha == null || c[3].equals(senha))) {
                return c;
            }
        }
        return null;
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
