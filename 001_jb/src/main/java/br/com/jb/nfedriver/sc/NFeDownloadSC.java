/*
 * Downloads one zipped invoice XML per access key from the tax service, driving the inherited
 * browser `driver`, `wait` and `params`, and moves each zip into the output folder. Between keys
 * the browser shows a local waiting page with a progress bar and rotating splash images. Some
 * error pages skip a key, while database errors and request-limit pages requeue it at the tail
 * after a pause. If a zip does not appear in time, the user is asked to pick it, and that folder
 * becomes the download path for the remaining keys.
 */
package br.com.jb.nfedriver.sc;

import br.com.jb.nfedriver.NFeDriver;
import br.com.jb.nfedriver.Params;
import br.com.jb.util.ResourcesUtil;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class NFeDownloadSC extends NFeDriver {

	public NFeDownloadSC(Params params) throws Exception {
		super(params);
	}

	@Override
	public void buscar() throws Exception{
		String urlBase = "https://tributario.sef.sc.gov.br/tax.NET/tax.Net.NFE/ssl/Nfe_DownloadXml.ashx?id=%s&amb=PROD";
		// Splash images are optional, and `splashCount` indexes the one currently shown.
		List<File> splashes = new ArrayList<File>();
		int splashCount = 0;
		File imgCepil = new File(params.getDirApp() + "/Ajuda/Images");
		if(imgCepil.isDirectory()){
			// Only the folder itself is searched, not subfolders, for jpg or png files whose names
			// contain "splash" in any case.
			Iterator<File> imagens = FileUtils.iterateFiles(imgCepil, new String[]{"jpg", "png"}, false);
			while(imagens.hasNext()){
				File spl = imagens.next();
				if(spl.getName().toLowerCase().contains("splash")){
					splashes.add(spl);
				}
			}
		}
		String chavesFile = FileUtils.readFileToString(new File(params.getChaves()));
		// Every non-digit becomes a space, and repeated spaces are then collapsed, so "1,2;;3"
		// becomes "1 2  3" and then "1 2 3".
		chavesFile = chavesFile.replaceAll("[^0-9]", " ");
		while(chavesFile.contains("  ")){
			chavesFile = chavesFile.replace("  ", " ");
		}
		chavesFile = chavesFile.trim();
		
		if(chavesFile.equals("")){
			System.out.println(">>>>> Nenhuma chave no arquivo.");
		}else{
			// The browser is started only when at least one key was found.
			criarService();
			// A queue is used so that retried keys go behind all the keys not yet tried.
			Queue<String> chaves = new LinkedList<String>(Arrays.asList(chavesFile.split(" ")));
			System.out.println(chaves.size() + " notas");
			// `count` only grows for keys that reach the download wait, because every `continue`
			// below skips the increment.
			int count = 0;
			while(!chaves.isEmpty()){
				String chave = chaves.poll();
				driver.get("file://" + params.getTempProfile() + "/aguardando.html");
				if(chaves.size() > 0){
					// With 3 keys counted and 7 still queued, the bar is set to 100*3/10 = 30%,
					// using integer division.
					driver.executeScript("document.getElementById('progresso').style.width = '"+(100*count/(count+chaves.size()))+"%';");
				}else{
					driver.executeScript("document.getElementById('progresso').style.width = '100%';");
				}
				if(splashes.size() > 0){
					// The splash image advances after every tenth counted key and wraps back to
					// the first one.
					if(count > 0 && (count % 10) == 0){
						splashCount++;
						if(splashCount >= splashes.size()){
							splashCount = 0;
						}
					}
					// Backslashes become forward slashes so that Windows paths stay valid inside
					// the script string.
					driver.executeScript("document.getElementById('splash').src = '"+splashes.get(splashCount).getPath().replace("\\", "/")+"';");
				}
				String url = String.format(urlBase, chave);
				// With a block size of 50, the pause happens before the 51st, 101st and later
				// counted keys; the modulo means the block size must be nonzero.
				if(count > 0 && (count % params.getTamanhoBloco()) == 0){
					System.out.println("Aguardando "+params.getTempoBloco()+" segundos...");
					Thread.sleep(params.getTempoBloco() * 1000);
				}
				driver.get(url);
				final File down = new File(params.getCaminhoDownloads() + "/" + chave + ".zip");
				// Waits one second so the response page can load before its source is inspected.
				Thread.sleep(1000);
				if(driver.getPageSource().contains("A identificação do cliente não corresponde")){
					System.out.println(">>>>> Chave " + chave + " não pôde ser baixada. Certificado não autorizado.");
					continue;
				}else if(driver.getPageSource().contains("Server was unable to process request")){
					WebElement msg = driver.findElement(By.id("txtMessage"));
					System.out.println(">>>>> O servidor parece estar indisponível. \nErro: "+msg.getText());
					continue;
				}else if(driver.getPageSource().contains("Access is denied")){
					System.out.println(">>>>> Acesso não autorizado para este certificado.");
					continue;
				}else if(driver.getPageSource().contains("Chave de Acesso não encontrada na base de dados!")){
					System.out.println(">>>>> Chave " + chave + " não encontrada na base de dados da SEFAZ");
					continue;
				}else if(driver.getPageSource().contains("Ocorreu um erro inesperado ao tentar conectar na base de dados.")){
					// Keys that hit a connection error or the request limit are requeued with no
					// limit on attempts.
					Thread.sleep(5000);
					chaves.add(chave);
					continue;
				}else if(driver.getPageSource().contains("O sistema detectou um número excessivo de requisições deste IP")){
					driver.get("file://" + params.getTempProfile() + "/aguardando.html");
					Thread.sleep(60 * 1000);
					chaves.add(chave);
					continue;
				}
				
				final File nota = new File(params.getPasta() + "/" + chave + ".zip");
				
				try{
					// The shared counter stops the poll: the 22nd call throws `TimeoutException`,
					// so the file is checked at most 21 times.
					params.count = 0;
					wait.until(new Predicate<WebDriver>(){

						@Override
						public boolean apply(WebDriver driver) {
							if(params.count > 20){
								throw new TimeoutException();
							}
							params.count++;
							if(down.exists()){
								try {
									// A move is needed only when the download folder differs from
									// the output folder, and an older copy is deleted first
									// because `moveFile` refuses an existing destination.
									if(!down.getParent().equals(nota.getParent())){
										if(nota.exists()){
											nota.delete();
										}
										FileUtils.moveFile(down, nota);
									}
								} catch (IOException e) {
									// A failed move is only printed, and polling continues until
									// the counter runs out.
									e.printStackTrace();
								}
								return nota.exists();
							}
							return false;
						}
						
					});
				}catch(TimeoutException te){
					File f = ResourcesUtil.findFile(new FileFilter(){

						@Override
						public String getDescription() {
							return "Arquivo de nota fiscal eletrônica";
						}

						@Override
						public boolean accept(File f) {
							// Directories are accepted so the user can browse, but the only file
							// accepted is the one with the expected zip name.
							return f.isDirectory() || f.getName().equals(down.getName());
						}
						
					});
					// `f` is null when the dialog is cancelled, and then the key is counted
					// without a file.
					if(f != null){
						if(!f.getParent().equals(nota.getParent())){
							FileUtils.moveFile(f, nota);
						}
						// Later keys look for their zip in the folder the user chose.
						params.setCaminhoDownloads(f.getParentFile().getAbsolutePath());
					}
				}
				
				count++;
			}
			
		}
	}

}
