/*
 * Logs into a state tax portal with the login and password from params, then searches invoices by
 * state registration and date range. It pages through all results and collects the digits of each
 * key link. The collected keys are written to a .txt destination file as the list's string form,
 * for example "[123, 456]", or "[]" when nothing is found.
 */
package br.com.jb.nfedriver.mt;

import br.com.jb.nfedriver.NFeDriver;
import br.com.jb.nfedriver.Params;

import com.google.common.base.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class NFeDriverMT extends NFeDriver {

	public NFeDriverMT(Params params) throws Exception {
		super(params);
	}

	@Override
	public void buscar() throws Exception {
		criarService();

		driver.get("https://www.sefaz.mt.gov.br/acessoweb/login/LoginUsuarioContabilista.jsp?tipoUsuario=1");

		// Fecha popup de aviso se houver
		try {
			List<WebElement> avisos = driver.findElements(By.xpath("/html/body/div[2]/div[1]/a"));
			if (!avisos.isEmpty()) {
				avisos.get(0).click();
			}
		} catch (Exception e) {
			// Desconsiderar
		}

		WebElement login = driver.findElement(By.xpath("/html/body/center/center/form/table[1]/tbody/tr[3]/td[2]/font/input"));
		login.sendKeys(params.getLogin());

		WebElement senha = driver.findElement(By.xpath("/html/body/center/center/form/table[1]/tbody/tr[4]/td[2]/font/input"));
		senha.sendKeys(params.getSenha());

		// The code clicks no submit button, so this wait ends only once the user submits the login
		// and the menu page loads, over either http or https.
		wait.until(new Predicate<WebDriver>() {

			@Override
			public boolean apply(WebDriver driver) {
				String url = driver.getCurrentUrl();
				return url.equals("https://www.sefaz.mt.gov.br/acessoweb/menu/ViewApp.jsp")
						|| url.equals("http://www.sefaz.mt.gov.br/acessoweb/menu/ViewApp.jsp");
			}
		});

		driver.get("https://www.sefaz.mt.gov.br/nfe/portal/consultanfectbndest");

		WebElement radioInscEst = driver.findElement(By.xpath("//*[@id=\"tipoDocumentoInscricaoEstadual\"]"));
		radioInscEst.click();

		WebElement ie = driver.findElement(By.xpath("//*[@id=\"parmInscricao\"]"));
		// The getCnpj value goes into the state registration field, which the radio button above
		// has just chosen.
		ie.sendKeys(params.getCnpj());

		WebElement dataIni = driver.findElement(By.xpath("//*[@id=\"data\"]/input[1]"));
		dataIni.sendKeys(params.getDataIni());

		WebElement dataFim = driver.findElement(By.xpath("//*[@id=\"data\"]/input[2]"));
		dataFim.sendKeys(params.getDataFim());

		WebElement btnConsultar = driver.findElement(By.xpath("/html/body/center/form/table[2]/tbody/tr/td/div/input[1]"));
		btnConsultar.click();

		List<String> chaves = new ArrayList<>();

		// The loop ends only when a page has no 'Próximo' link, and keys from every visited page
		// are added in order.
		while (true) {
			// Lista chaves
			List<WebElement> links = driver.findElements(By.xpath("//*[@id=\"row\"]/tbody/tr/td/a"));
			for (WebElement ln : links) {
				// All non-digit characters are removed, so "1234 5678" becomes "12345678".
				chaves.add(ln.getText().replaceAll("[^0-9]", ""));
			}

			// Procura botao Proximo e avança se houver
			List<WebElement> proxs = driver.findElements(By.xpath("/html/body/center/form/div/span[2]/a[text()='Próximo']"));
			if (proxs.isEmpty()) {
				// Finalizado
				break;
			} else {
				proxs.get(0).click();
			}
		}

		// Gerar arquivo com dados disponíveis
		FileUtils.writeStringToFile(new File(params.getCaminhoArquivoDestino(".txt")), chaves.toString());
	}
}
