/*
 * Holds the run configuration parsed from key=value arguments and checks that the keys each
 * operation needs are present. The constructor reads every argument and then calls validar, so a
 * constructed object always has oper and pasta set, plus the keys its operation requires. The
 * getters for pasta and the downloads folder create missing directories as a side effect. The path
 * getters build on getPasta.
 */
package br.com.jb.nfedriver;

import br.com.jb.util.Operacao;
import br.com.jb.util.UF;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class Params {
   public int count = 0;
   public static final String EMITIDAS = "EMITIDAS";
   public static final String DESTINADAS = "DESTINADAS";
   private String cnpj;
   private String login;
   private String senha;
   private String dataIni;
   private String dataFim;
   private String tipo;
   private String pasta;
   private UF uf;
   private Operacao oper;
   private String chave;
   private String chaves;
   private String dirApp;
   /**
    * These defaults apply when the matching argument is absent; tempoLimite has no argument key,
    * so only its setter changes it.
    */
   private Integer tamanhoBloco = 5;
   private Integer tempoBloco = 60;
   private Integer tempoLimite = 60;
   private File arquivoDestino;
   private String caminhoDownloads;

   public Params(String[] args) throws Exception{
      for (String arg : args) {
         // A split limit of 2 keeps any later "=" inside the value, so "senha=a=b" gives the value
         // "a=b"; an argument with no "=" is skipped.
         String[] pr = arg.split("=", 2);
         if (pr.length < 2) {
            continue;
         }
         // Key names match case-insensitively, but values parsed as enum names, such as oper and
         // uf, are case-sensitive.
         if (pr[0].equalsIgnoreCase("oper")) {
            try {
               oper = Operacao.valueOf(pr[1]);
            }catch (Exception e) {
               // An unknown oper name falls back to LISTA instead of failing.
               oper = Operacao.LISTA;
            }
         }else if (pr[0].equalsIgnoreCase("chave")) {
            setChave(pr[1]);
         }else if (pr[0].equalsIgnoreCase("login")) {
            login = pr[1];
         } else if (pr[0].equalsIgnoreCase("senha")) {
            senha = pr[1];
         } else if (pr[0].equalsIgnoreCase("cnpj")) {
            cnpj = pr[1];
         } else if (pr[0].equalsIgnoreCase("dataini")) {
            dataIni = pr[1];
         } else if (pr[0].equalsIgnoreCase("datafim")) {
            dataFim = pr[1];
         } else if (pr[0].equalsIgnoreCase("pasta")) {
            setPasta(pr[1]);
         } else if (pr[0].equalsIgnoreCase("uf")) {
            // An unknown uf name makes valueOf throw IllegalArgumentException, which escapes the
            // constructor.
            uf = UF.valueOf(pr[1]);
         } else if (pr[0].equalsIgnoreCase("tipo")) {
            tipo = pr[1];
            // Any value containing "emit" in any letter case becomes EMITIDAS; everything else
            // becomes DESTINADAS.
            if (tipo.toLowerCase().contains("emit")) {
               tipo = EMITIDAS;
            } else {
               tipo = DESTINADAS;
            }
         } else if (pr[0].equalsIgnoreCase("chaves")) {
            chaves = pr[1];
         } else if (pr[0].equalsIgnoreCase("tempoBloco")) {
            // A non-numeric value throws NumberFormatException out of the constructor.
            tempoBloco = Integer.parseInt(pr[1]);
         } else if (pr[0].equalsIgnoreCase("tamanhoBloco")) {
            tamanhoBloco = Integer.parseInt(pr[1]);
         } else if (pr[0].equalsIgnoreCase("dirApp")) {
            setDirApp(pr[1]);
         }
      }
      validar();
   }

   private void validar() throws Exception {

      if (oper == null) {
         throw new Exception("Faltou informar o parâmetro oper [oper=LISTA]");
      }
      // Missing keys are reported one at a time in this order, each as an Exception whose message
      // shows the expected argument form.
      switch (oper) {
         case LISTA:
            if (cnpj == null) {
               throw new Exception("Faltou informar o parâmetro CNPJ [cnpj=12123123000112]");
            }
            if (login == null) {
               throw new Exception("Faltou informar o parâmetro login [login=nomedeusuario]");
            }
            if (senha == null) {
               throw new Exception("Faltou informar o parâmetro senha [senha=*******]");
            }
            if (dataIni == null) {
               throw new Exception("Faltou informar o parâmetro dataini [dataini=01/01/2025]");
            }
            if (dataFim == null) {
               throw new Exception("Faltou informar o parâmetro datafim [datafim=31/01/2025]");
            }
            // tipo is required only for SC, RS and MS; a null uf passes this check and is rejected
            // just below.
            if (tipo == null && Arrays.asList(UF.SC, UF.RS, UF.MS).contains(uf)) {
               throw new Exception("Faltou informar o parâmetro tipo [tipo=emitidas || tipo=destinadas]");
            }
            if (uf == null) {
               throw new Exception("Faltou informar o parâmetro uf [uf=SC]");
            }
            break;
         case STRIP:
            if (chave == null) {
               throw new Exception("Faltou informar o parâmetro chave [chave=99999999999999999999999999999999999999999999]");
            }
            break;
         case DOWNLOADSC:
            if (chaves == null) {
               throw new Exception("Faltou informar o parâmetro chaves [chaves=c:/temp/chaves.txt]");
            }
            if (dirApp == null) {
               throw new Exception("Faltou informar o parâmetro dirApp [dirApp=c:/JBSoftware/JBCepil]");
            }
            break;
         default:
            break;
      }
      
      // Checked after the operation switch, so pasta is required for every operation.
      if (pasta == null) {
         throw new Exception("Faltou informar o parâmetro pasta [pasta=c:/temp]");
      }

   }

   public String getCnpj() {
      return cnpj;
   }

   public void setCnpj(String cnpj) {
      this.cnpj = cnpj;
   }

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

   public String getDataIni() {
      return dataIni;
   }

   public void setDataIni(String dataIni) {
      this.dataIni = dataIni;
   }

   public String getDataFim() {
      return dataFim;
   }

   public void setDataFim(String dataFim) {
      this.dataFim = dataFim;
   }

   public String getPasta() {
      // Each call creates the folder if it is missing; a creation failure is only printed, and the
      // path is still returned.
      File f = new File(pasta);
      if(!f.isDirectory()) {
         try {
            FileUtils.forceMkdir(f);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return pasta;
   }

   public void setPasta(String pasta) {
      pasta = tratarCaminho(pasta);
      this.pasta = pasta;
   }


   private String tratarCaminho(String pasta) {
      return pasta;
   }

   public String getTipo() {
      return tipo;
   }

   public void setTipo(String tipo) {
      this.tipo = tipo;
   }

   public String getCaminhoArquivoDestino(String extensao) {
      // Slashes become dashes, so cnpj "123", dataIni "1/2", dataFim "3/4", tipo EMITIDAS and
      // ".xls" give "<pasta>/123-1-2-3-4-EMITIDAS.xls"; a null cnpj or date appears as the text
      // "null".
      String caminho = cnpj+"-"+dataIni+"-"+dataFim+(tipo != null ? "-"+tipo : "");
      caminho = caminho.replaceAll("/", "-");
      caminho = getPasta()+"/"+caminho+extensao;
      return caminho;
   }

   public String getCaminhoDownloads() {
      // An explicitly set folder wins; otherwise it is pasta/Downloads, and calling getPasta also
      // creates pasta.
      if(caminhoDownloads != null)
         return caminhoDownloads;
      return getPasta()+"/Downloads";
   }

   public void setCaminhoDownloads(String caminhoDownloads) {
      this.caminhoDownloads = caminhoDownloads;
   }

   public UF getUf() {
      return uf;
   }

   public void setUf(UF uf) {
      this.uf = uf;
   }

   public Operacao getOper() {
      return oper;
   }

   public void setOper(Operacao oper) {
      this.oper = oper;
   }

   public String getChave() {
      return chave;
   }

   public void setChave(String chave) {
      this.chave = chave;
   }

   public void setArquivoDestino(File arquivoDestino) {
      this.arquivoDestino = arquivoDestino;
   }
   public File getArquivoDestino() {
      return arquivoDestino;
   }

   public Integer getTamanhoBloco() {
      return tamanhoBloco;
   }

   public void setTamanhoBloco(Integer tamanhoBloco) {
      this.tamanhoBloco = tamanhoBloco;
   }

   public Integer getTempoBloco() {
      return tempoBloco;
   }

   public void setTempoBloco(Integer tempoBloco) {
      this.tempoBloco = tempoBloco;
   }

   public Integer getTempoLimite() {
      return tempoLimite;
   }

   public void setTempoLimite(Integer tempoLimite) {
      this.tempoLimite = tempoLimite;
   }

   public String getChaves() {
      return chaves;
   }

   public void setChaves(String chaves) {
      this.chaves = chaves;
   }

   public String getDirApp() {
      return dirApp;
   }

   public void setDirApp(String dirApp) {
      dirApp = tratarCaminho(dirApp);
      this.dirApp = dirApp;
   }
   
   public String getTempProfile() {
      // A fixed folder under the system temp directory, created if absent; it does not depend on
      // any argument.
      File temp = new File(FileUtils.getTempDirectory()+"/JBSoft/nfe");
      if(!temp.isDirectory()) {
         try {
            FileUtils.forceMkdir(temp);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return temp.getAbsolutePath();
   }
}
