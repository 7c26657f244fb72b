/*
 * Opens the national NF-e consultation page, types the access key, and runs a script that hides
 * everything but the query panel and focuses the captcha field so that a person can complete it.
 * It then waits until the print link becomes clickable. After that it loads the print view and
 * saves the text of one page block as strip<chave>.txt in pasta, encoded ISO-8859-1.
 */
package br.com.jb.nfedriver;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class NFeDriverStrip extends NFeDriver {

   public NFeDriverStrip(Params params) throws Exception {
      super(params);
   }

   @Override
   public void buscar() throws Exception {

      // Must come first: driver and wait stay null until the browser session exists.
      criarService();
      driver.get("http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=");
      WebElement chave = driver.findElement(By.xpath("//*[@id=\"ContentPlaceHolder1_txtChaveAcessoCompleta\"]"));
      chave.sendKeys(params.getChave());
      // Hide everything except the query panel, then focus the captcha field
      StringBuilder sb = new StringBuilder();
      sb.append("f = document.getElementById(\"ContentPlaceHolder1_pnlInformacoesConsulta\"); ");
      sb.append("f.style.position = \"absolute\"; ");
      sb.append("f.style.top = \"0px\"; ");
      sb.append("f.style.left = \"0px\"; ");
      sb.append("g = f.parentNode; ");
      // The loop climbs from the panel up to BODY, hiding every styled sibling at each level, so
      // only the panel and its ancestor chain stay visible.
      sb.append("while (g.tagName != \"BODY\"){ ");
      sb.append("  for (i = 0; i < g.childNodes.length; i++) { ");
      sb.append("    if (g.childNodes[i] != null){ ");
      sb.append("      if (g.childNodes[i] != f){         if (g.childNodes[i].style){ ");
      sb.append("          g.childNodes[i].style.display = \"none\"; ");
      sb.append("        } ");
      sb.append("      } ");
      sb.append("    } ");
      sb.append("  } ");
      sb.append("  f = g; ");
      sb.append("  g = g.parentNode; ");
      sb.append("} ");
      sb.append("f = document.getElementById(\"ContentPlaceHolder1_txtCaptcha\"); f.focus(); ");
      driver.executeScript(sb.toString());
      
      // Waits up to tempoLimite seconds; a timeout throws and skips the file write, while the
      // caller still runs finalizar.
      wait.until(ExpectedConditions
            .elementToBeClickable(By.xpath("//*[@id=\"ContentPlaceHolder1_hplImprimir\"]")));
      
      driver.get("http://www.nfe.fazenda.gov.br/portal/consultaImpressao.aspx?tipoConsulta=completa");
      WebElement div = driver.findElement(By.xpath("//*[@id=\"form1\"]/div[5]"));
      String texto = div.getText();
      FileUtils.writeStringToFile(new File(params.getPasta()+"/strip"+params.getChave()+".txt"), texto, "ISO-8859-1");
   }
}
