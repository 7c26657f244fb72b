/*
 * Logs into a state portal, choosing the person type from the length of the login, then selects
 * the company by its masked CNPJ. It opens the consultation tab and sets the dates and the
 * cancelled-invoice option. For each of two operation options, chosen by tipo, it calls
 * buscarLista until that call returns true. buscarLista starts an export, and procurarERenomear
 * copies the downloaded ExtratoNFe.txt to the destination path with an ENTRADAS or SAIDAS suffix.
 * params.count is reset before each download wait and checked inside it.
 */
package br.com.jb.nfedriver.rs;

import br.com.jb.nfedriver.NFeDriver;
import br.com.jb.nfedriver.Params;
import br.com.jb.util.ResourcesUtil;
import br.com.jb.util.Util;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class NFeDriverRS extends NFeDriver {
	
	public NFeDriverRS(Params params) throws Exception {
		super(params);
	}
	
	@Override
	public void buscar() throws Exception {
		criarService();
		
		try {
			driver.get("https://www.sefaz.rs.gov.br/Login/LoginEcac.aspx");
			// A login longer than 11 characters takes the PJ path: a 14-digit login goes there,
			// while an 11-digit one goes to PF.
			if (params.getLogin().length() > 11) {
				// Opcao PJ
				WebElement opcaoPJ = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"radioPJ_ecac\"]")));
				opcaoPJ.click();
				
				// Informar CNPJ
				WebElement cnpj = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"tr_ecac_cnpj\"]/tbody/tr/td[2]/input")));
				cnpj.sendKeys(params.getLogin());
			} else {
				// Opcao PF
				WebElement opcaoPF = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"radioPF_ecac\"]")));
				opcaoPF.click();
				
				// Informar CPF
				WebElement cpf = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"tr_ecac_cpf\"]/tbody/tr/td[2]/input")));
				cpf.sendKeys(params.getLogin());
			}
			
			// Informar Senha
			WebElement senha = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"painelConteudo\"]/table/tbody/tr/td/fieldset/div/table/tbody/tr/td/fieldset[1]/div/table[5]/tbody/tr[1]/td[2]/input")));
			senha.sendKeys(params.getSenha());
			
			// Acessar
			WebElement btnEntrar = driver.findElement(By.xpath("//*[@id=\"painelConteudo\"]/table/tbody/tr/td/fieldset/div/table/tbody/tr/td/fieldset[1]/div/table[5]/tbody/tr[2]/td[2]/input"));
			btnEntrar.click();
			
			/**
			 * Pode exibir alerta, por exemplo de senha incorreta. 
			 */
			try {
				// When no alert is showing, this throws NoAlertPresentException, which is ignored.
				// An alert whose text does not mention "senha" is accepted and the flow goes on.
				Alert a = driver.switchTo().alert();  
				String alerta = a.getText();
				System.out.println(alerta);
				a.accept();
				if(alerta.toLowerCase().contains("senha")) {
					JOptionPane.showMessageDialog(null, "Senha incorreta");
					return;
				}
			} catch (NoAlertPresentException nopre) {
				
			}	
			
			// Clicar Selecionar CNPJ
			WebElement vinculos = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"btnIES\"]/ul/li/a/span")));
			vinculos.click();
			
			// Selecionar CNPJ
			String cnpj = Util.format("##.###.###/####-##", params.getCnpj());
			try {
				WebElement colCnpj = wait.until(ExpectedConditions.presenceOfElementLocated(By.partialLinkText(cnpj)));
				colCnpj.click();
			} catch (TimeoutException e) {
				// The modal dialog blocks on setVisible(true) until the thread hides it after 5
				// seconds. DO_NOTHING_ON_CLOSE means the window close button cannot dismiss it
				// earlier.
				JOptionPane msg = new JOptionPane("CNPJ não encontrado na lista de vínculos", JOptionPane.WARNING_MESSAGE);
				final JDialog dlg = msg.createDialog("Erro");
				dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				
				// Fecha a mensagem automaticamente apos 5 segundos
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dlg.setVisible(false);							
					}
				}).start();
				
				dlg.setVisible(true);
				
				return;
			}
						
			// Selecionar aba Consultar NFe-NFCe-MDFE
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"tab_5\"]/b")));
			driver.executeScript("mostraAba(5);");
			
			String dtIni = params.getDataIni();
			String dtFim = params.getDataFim();
			
			WebElement perInicio = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"DtPeriodoInicio\"]")));
			perInicio.sendKeys(dtIni);
			
			WebElement perFim = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"DtPeriodoFim\"]")));
			perFim.sendKeys(dtFim);
			
			// Incluir na consulta NF-es canceladas
			try {
				// Any scrolling error is ignored, for example when the element is absent.
				driver.executeScript("$(window).scrollTop($('#NFeCancelada').position().top);");
			} catch (Exception e) {
				;
			}
			WebElement canceladas = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"NFe\"]/fieldset[1]/div/fieldset[2]/div/table/tbody/tr/td/label[2]")));
			canceladas.click();
			
			// Selecionar tipo de operação
			if(params.getTipo().equals(Params.EMITIDAS)) {
				List<String> opcoes = Arrays.asList(
						"//*[@id=\"NFe\"]/fieldset[1]/div/fieldset[1]/div/table/tbody/tr[1]/td/label",
						"//*[@id=\"NFe\"]/fieldset[1]/div/fieldset[1]/div/table/tbody/tr[3]/td/label"
						);
				
				// Repete cada opcao ate a busca ser concluida
				for (int i = 0; i < opcoes.size(); ) {
					if(buscarLista(opcoes.get(i))) {
						i++;
					}
				}
				
			} else if(params.getTipo().equals(Params.DESTINADAS)) {
				List<String> opcoes = Arrays.asList(
						"//*[@id=\"NFe\"]/fieldset[1]/div/fieldset[1]/div/table/tbody/tr[2]/td/label",
						"//*[@id=\"NFe\"]/fieldset[1]/div/fieldset[1]/div/table/tbody/tr[4]/td/label"
						);
				for (int i = 0; i < opcoes.size(); ) {
					if(buscarLista(opcoes.get(i))) {
						i++;
					}
				}
			}
			
			System.out.println("FIM!!!");
			
		} catch (UnhandledAlertException uae) {
			uae.printStackTrace(System.err);
			Alert a = driver.switchTo().alert();
			String texto = a.getText();
			System.out.println(texto);
			a.accept();
			return;
		}
		
	}
	
	/**
	 * Returns true when the option is finished: exported, showing an alert, or reporting the known
	 * "não foram localizadas nfes" alert. It returns false after an interruption or any other
	 * unhandled alert, so the caller repeats the option.
	 */
	private boolean buscarLista(String xpathOpcao) {
		
		try {
			String xpathExportar = "//*[@id=\"btnExportarExtNfe\"]";
			
			// Remove elemento para simplificar a proxima espera deste elemento
			driver.executeScript("var btn = document.getElementById('btnExportarExtNfe'); if (btn != null) btn.remove();");
			
			WebElement opcao = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathOpcao)));
			// A label containing "Entrada" gives the ENTRADAS suffix, and any other label gives
			// SAIDAS.
			final String sufixo = opcao.getText().contains("Entrada")? "ENTRADAS" : "SAIDAS";
			opcao.click();
			
			// Captcha
			WebElement captcha = wait.until(ExpectedConditions.presenceOfElementLocated(By.id("captchaCode")));
			// Focuses the captcha field for the user. After the 3-second pause, the wait for the
			// export button covers the time the user takes to answer.
			captcha.sendKeys("");
			
			Thread.sleep(3000L);
			
			// Aguardar botao exportar
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathExportar)));
			
			boolean temNotas = false;
			// Any alert present at this point leaves temNotas false: its text is printed, it is
			// accepted, and no export happens.
			try {
				Alert alert = driver.switchTo().alert();
				String alertText = alert.getText().trim();
				System.out.println(alertText);
				alert.accept();
			} catch (NoAlertPresentException no) {
				temNotas = true;
			}
			
			if (temNotas) {
				WebElement btnExportar = wait.until(ExpectedConditions.elementToBeClickable(By.xpath(xpathExportar)));
				if (btnExportar != null) {
					btnExportar = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathExportar)));
					btnExportar.click();
					// Resets the counter that the predicate below checks. Once it goes past 20,
					// the predicate stops the wait.
					params.count = 0;
					try {
						// Polls the downloads folder until procurarERenomear finds the file. A
						// TimeoutException, whether thrown by the predicate or by the wait running
						// out, goes to the fallback search.
						wait.until(new Predicate<WebDriver>() {
		
							@Override
							public boolean apply(WebDriver driver) {
								// Cancela a espera quando o contador passar de 20
								if (params.count > 20) {
									throw new TimeoutException();
								}
								return procurarERenomear(sufixo);
							}
						});
					} catch (TimeoutException ta) {
						// Uses a filter that accepts ExtratoNFe.txt in any letter case. A non-null
						// result is copied to the suffixed destination and then deleted.
						File f = ResourcesUtil.findFile(new FileFilter() {
							
							@Override
							public String getDescription() {
								return "Arquivo TXT com lista de chaves de NF-e";
							}
							
							@Override
							public boolean accept(File f) {
								return f.getName().equalsIgnoreCase("ExtratoNFe.txt");
							}
						});
		
						if (f != null) {
							try {
								FileUtils.copyFile(f, new File(params.getCaminhoArquivoDestino("-" + sufixo + ".txt")));
								FileUtils.deleteQuietly(f);
							} catch (IOException e) {
								e.printStackTrace(System.err);
							}
						}
					}
				}// btnExportar != null
			} // temNotas
			
			return true;
		} catch (InterruptedException ie) {
			ie.printStackTrace(System.err);
			return false;
		} catch (UnhandledAlertException uae) {
			uae.printStackTrace(System.err);
			Alert a = driver.switchTo().alert();
			String texto = a.getText();
			a.accept();
			// Only this "no invoices found" alert counts as finished. Any other alert text returns
			// false, so the option is tried again.
			if (texto.toLowerCase().contains("não foram localizadas nfes")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Looks for an exact "ExtratoNFe.txt" in the downloads folder. Once found, it copies the file
	 * to the destination built from tipo (for example "-SAIDAS.txt") and deletes it. It returns
	 * true even when the copy throws, which ends the wait. It returns false when the folder is
	 * missing or the file is not there yet.
	 */
	private boolean procurarERenomear(String tipo) {
		File pasta = new File(params.getCaminhoDownloads());
		if(pasta.isDirectory()) {
			for(File file : pasta.listFiles()) {
				if(file.getName().equals("ExtratoNFe.txt")) {
					try {
						FileUtils.copyFile(file, new File(params.getCaminhoArquivoDestino("-" + tipo + ".txt")));
						FileUtils.deleteQuietly(file);
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
					return true;
				}
			}
		}
		return false;
	}

}
