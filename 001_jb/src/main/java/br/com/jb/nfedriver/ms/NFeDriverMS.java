/*
 * Logs into a state tax portal in a browser and prints how many electronic invoices match a date
 * range. The login fields are filled from params, and the captcha field is focused so the user can
 * solve it. The wait then blocks until the browser reaches the banner page, and the popup that the
 * banner opens is closed. The invoice page is loaded, the dates and the optional recipient filter
 * are set, and the query runs. waitMensagemAguardar is called after each load or query so that the
 * blocking overlay is gone before the next step.
 */
package br.com.jb.nfedriver.ms;

import br.com.jb.nfedriver.NFeDriver;
import br.com.jb.nfedriver.Params;

import com.google.common.base.Predicate;

import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class NFeDriverMS extends NFeDriver {
	
	public NFeDriverMS(Params params) throws Exception {
		super(params);
	}
	
	@Override
	public void buscar() throws Exception {
		criarService();
		
		// Acessar Web Site
		driver.get("https://efazenda.servicos.ms.gov.br/e-fazenda/login.aspx");

		// Informar Username
		WebElement usuario = driver.findElement(By.xpath("//*[@id=\"TXTUsuario\"]"));
		usuario.sendKeys(params.getCnpj());

		// Informar codigo de acesso
		WebElement codigoAcesso = driver.findElement(By.xpath("//*[@id=\"TXTCodAcesso\"]"));
		codigoAcesso.sendKeys(params.getLogin());

		// Informar Password
		WebElement senha = driver.findElement(By.xpath("//*[@id=\"TXTSenha\"]"));
		senha.sendKeys(params.getSenha());

		// Focar campo do captcha para o usuario resolver
		WebElement captcha = driver.findElement(By.xpath("//*[@id=\"txtValue\"]"));
		// Typing an empty string only moves focus to the captcha field, and the user types the
		// answer.
		captcha.sendKeys("");
		
		// The code submits nothing here, so this wait ends only after the user logs in and the
		// browser reaches the banner page. Otherwise the wait times out.
		wait.until(new Predicate<WebDriver>() {

			@Override
			public boolean apply(WebDriver driver) {
				return driver.getCurrentUrl().startsWith("https://efazenda.servicos.ms.gov.br/e-fazenda/Banner.aspx");
			}
		});

		driver.executeScript("$('#DTLSistemasExternos_ctl02_IMBBannerSE').click();");

		// Fechar janela popup aberta pelo banner
		String handleJanelaPrincipal = driver.getWindowHandle();
		Set<String> handles = driver.getWindowHandles();

		String handlePopup = null;
		// If there are more than two windows, the last non-main handle in iteration order is the
		// one chosen.
		for (String hnd : handles) {
			if (!hnd.equals(handleJanelaPrincipal)) {
				handlePopup = hnd;
			}
		}

		// Without a popup the method returns before any query is made.
		if (handlePopup == null) {
			System.err.println("Falha ao obter janela popup para fechar.");
			return;
		}

		WebDriver popup = driver.switchTo().window(handlePopup);
		popup.close();
		// Later commands must go to the main window, not the popup that was just closed.
		driver.switchTo().window(handleJanelaPrincipal);

		driver.get("https://efazenda.servicos.ms.gov.br/InformacoesFiscais/Paginas/NotaFiscalEletronica.aspx");

		waitMensagemAguardar();

		
		driver.get("https://efazenda.servicos.ms.gov.br/InformacoesFiscais/Paginas/NotaFiscalEletronica.aspx");
		waitMensagemAguardar();

		WebElement dataIni = driver.findElement(By.xpath("//*[@id=\"periodoIni\"]"));
		dataIni.sendKeys(params.getDataIni());

		WebElement dataFim = driver.findElement(By.xpath("//*[@id=\"periodoFim\"]"));
		// Pressing END and then eight backspaces clears up to the last eight characters of any
		// prefilled value before the end date is typed.
		dataFim.sendKeys(Keys.END);
		for (int i = 0; i < 8; i++) {
			dataFim.sendKeys(Keys.BACK_SPACE);
		}
		dataFim.sendKeys(params.getDataFim());

		// For any other tipo, the option the page selects by default is kept.
		if (params.getTipo().equals(Params.DESTINADAS)) {
			WebElement opcaoDestinatario = driver.findElement(By.xpath("//*[@id=\"rdDestinatario\"]"));
			opcaoDestinatario.click();
		}

		WebElement btnConsultar = wait
				.until(ExpectedConditions.elementToBeClickable(By.xpath("//*[@id=\"btnConsultar\"]")));
		btnConsultar.click();

		waitMensagemAguardar();
		
		WebElement count = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[@id=\"jqGridTableDIVGrid_toppager_right\"]")));
		Thread.sleep(500L);
		
		if(count.getText().equals("Nenhum registro para visualizar")) {
			System.out.println(count.getText());
		} else {
			// For a pager text such as "1 - 10 de 25", splitting on " de " gives "25" as the last
			// piece, and that total is printed.
			String[] split = count.getText().split(" de ");
			System.out.println(split[split.length-1]);
		}
		
	}
	
	/**
	 * Waits until no blockMsg element shows the text "Aguarde...", then pauses for 500 ms.
	 */
	private void waitMensagemAguardar() throws InterruptedException {
		wait.until(ExpectedConditions.invisibilityOfElementWithText(By.className("blockMsg"), "Aguarde..."));
		Thread.sleep(500L);
	}

}
