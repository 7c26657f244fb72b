/*
 * Logs into the tax portal with a login and password and fills the online invoice query with
 * either the issuer or recipient CNPJ and a date range, depending on `params.getTipo()`. It then
 * runs the search, clicks export and waits for a zip whose name begins with "SAT" to appear in the
 * downloads folder. The first entry of that zip is extracted and copied to
 * `params.getArquivoDestino()`. If the zip does not appear in time, the user is asked to locate it
 * through a file dialog.
 */
package br.com.jb.nfedriver.sc;

import br.com.jb.nfedriver.NFeDriver;
import br.com.jb.nfedriver.Params;
import br.com.jb.util.ResourcesUtil;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class NFeDriverSC extends NFeDriver {

	public NFeDriverSC(Params params) throws Exception {
		super(params);
	}

	@Override
	public void buscar() throws Exception{
		criarService();
		driver.get("https://tributario.sef.sc.gov.br/tax.NET/Login.aspx");
		WebElement user = driver.findElement(By.id("ctl00_Body_ctl00_tbxUserId"));
		user.sendKeys(params.getLogin());
		WebElement senha = driver.findElement(By.id("ctl00_Body_ctl00_tbxUserPassword"));
		senha.sendKeys(params.getSenha());
		Thread.sleep(200);
		WebElement entrar = driver.findElement(By.id("ctl00_Body_ctl00_btnLogin"));
		entrar.click();
		// Login counts as done only when the URL equals this exact lowercase address, because the
		// comparison is case-sensitive.
		wait.until(new Predicate<WebDriver>(){

			@Override
			public boolean apply(WebDriver driver) {
				return driver.getCurrentUrl().equals("https://tributario.sef.sc.gov.br/tax.net/default.aspx");
			}
			
		});
		driver.get("https://tributario.sef.sc.gov.br/tax.NET/tax.Net.NFE/Nfe_ConsultaOnlineCC.aspx");
		// For issued invoices, "N" is typed into the operation dropdown, and the page's own
		// `configContribuintes` script is then called to show the issuer fields.
		if(params.getTipo().equals(Params.EMITIDAS)){
			WebElement cbTipo = driver.findElement(By.id("ctl00_ctl00_Main_Main_ddlOperacao"));
			cbTipo.sendKeys("N");
			driver.executeScript("configContribuintes('1', 'divEmitente', 'divOutrosEmitente', 'divDestinatario', 'divOutrosDestinatario', 'spaTituloEmitente');");
			WebElement cnpjEmit = driver.findElement(By.id("ctl00_ctl00_Main_Main_txtCpfCnpjEmitente"));
			cnpjEmit.sendKeys(params.getCnpj());
		}else{
			WebElement cnpjDest = driver.findElement(By.id("ctl00_ctl00_Main_Main_txtCpfCnpjDestinatario"));
			cnpjDest.sendKeys(params.getCnpj());
		}
		WebElement dataIni = driver.findElement(By.id("ctl00_ctl00_Main_Main_txtPerInicial"));
		// The fields are cleared so that typed dates do not append to prefilled ones.
		dataIni.clear();
		dataIni.sendKeys(params.getDataIni());
		WebElement dataFim = driver.findElement(By.id("ctl00_ctl00_Main_Main_txtPerFinal"));
		dataFim.clear();
		dataFim.sendKeys(params.getDataFim());
		WebElement captcha = null;
		// `findElement` throws when the captcha field is absent, so a null `captcha` means there
		// is none and the search button is clicked.
		try{
			captcha = driver.findElement(By.id("recaptcha_response_field"));
		}catch(Exception e){e.printStackTrace(System.out);}
		if(captcha == null){
			WebElement btnPesquisar = driver.findElement(By.id("ctl00_ctl00_Main_Main_btnPesquisar"));
			btnPesquisar.click();
		}else{
			captcha.sendKeys("");
		}
		// The page must contain this error list, or `findElement` throws.
		WebElement erro = driver.findElement(By.id("ListaMensagensErro"));
		System.out.println(erro.getText());
		WebElement btnExportar = wait.until(ExpectedConditions.presenceOfElementLocated(By.id("ctl00_ctl00_Main_Main_btnExportar")));
		btnExportar.click();
		// Uses the same shared counter as the login wait, so the export file is checked at most 21
		// times.
		params.count = 0;
		try{
			wait.until(new Predicate<WebDriver>(){

				@Override
				public boolean apply(WebDriver driver) {
					if(params.count > 20){
						throw new TimeoutException();
					}
					params.count++;
					File pasta = new File(params.getCaminhoDownloads());
					if(pasta.isDirectory()){
						for(File file : pasta.listFiles()){
							// Only the first matching zip from `listFiles` is tried, and the wait
							// ends only if the destination file exists afterwards.
							if(file.getName().startsWith("SAT") && file.getName().endsWith(".zip")){
								return unzipAndRename(file, params.getArquivoDestino()) != null;
							}
						}
					}
					return false;
				}
				
			});
		}catch(TimeoutException te){
			File f = ResourcesUtil.findFile(new FileFilter(){

				@Override
				public String getDescription() {
					return "Arquivo de exportação de dados do SAT/SC";
				}

				@Override
				public boolean accept(File f) {
					return f.isDirectory() || (f.getName().startsWith("SAT") && f.getName().endsWith(".zip"));
				}
				
			});
			if(f != null){
				unzipAndRename(f, params.getArquivoDestino());
			}
		}
		
		erro = driver.findElement(By.id("ListaMensagensErro"));
	}

	/**
	 * Only the first entry is extracted, into the working directory. It is copied to `novo`, and
	 * the temporary file and the zip are then deleted. Every exception is printed. The result is
	 * `novo` if it exists afterwards, otherwise null. An empty zip gives a null entry and a caught
	 * exception.
	 */
	private File unzipAndRename(File zip, File novo){
		byte[] buffer = new byte[1024];
		try{
			 
	    	ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
	    		ZipEntry ze = zin.getNextEntry();
	    		// Any folders in the entry name are dropped, so the extracted file lands directly
	    		// in the working directory.
	    		File f = new File(new File(ze.getName()).getName());
	    		FileOutputStream fos = new FileOutputStream(f);               
	    		int len;
	    		// `read` returns -1 at the end of the entry, which ends the copy loop.
	    		while ((len = zin.read(buffer)) > 0) {
	    			fos.write(buffer, 0, len);
	    		}
	    		fos.close();   
            zin.closeEntry();
            zin.close();
            FileUtils.copyFile(f, novo);
            FileUtils.deleteQuietly(f);
            FileUtils.deleteQuietly(zip);
		}catch(Exception e){
		   e.printStackTrace(System.err);
		}
		if(novo.exists()){
			return novo;
		}else{
			return null;
		}
	}

}
