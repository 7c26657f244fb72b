/*
 * Base for the browser-driven portal drivers. The constructor prepares a temp profile folder and
 * records the target .xls path in Params. Subclasses call criarService from buscar; it starts a
 * local chromedriver process and opens a Chrome session through it, with downloads routed to the
 * configured folder, then builds the shared WebDriverWait. finalizar closes the session and then
 * the service, and copes with either never having been created.
 */
package br.com.jb.nfedriver;

import br.com.jb.util.ResourcesUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

public abstract class NFeDriver {
   
   /**
    * Null until criarService runs, so subclasses may use it and wait only after that call.
    */
   protected RemoteWebDriver driver;
   private ChromeDriverService service;
   
   protected Params params;
   protected WebDriverWait wait;

   public NFeDriver(Params params) throws Exception {
      this.params = params;
      
      ResourcesUtil.createTempProfile(params.getTempProfile());

      params.setArquivoDestino(new File(params.getCaminhoArquivoDestino(".xls")));
   }

   protected void criarService() throws Exception {
      File cd = new File("chromedriver.exe");
      // The executable is looked up relative to the working directory, so the program must be
      // started from the folder that holds it.
      if (!cd.exists()) {
         throw new Exception("Chomedriver.exe não encontrado");
      }
      ChromeOptions options = new ChromeOptions();
      Map<String, Object> prefs = new HashMap<>();

      prefs.put("profile.default_content_settings.popups", 0);

      File f = new File(params.getCaminhoDownloads());
      if(!f.isDirectory()) {
         FileUtils.forceMkdir(f);
      }
      // Files are saved straight into this folder without a prompt, which is why it is created
      // first.
      prefs.put("download.default_directory", params.getCaminhoDownloads());
      prefs.put("directory_upgrade", "false");
      prefs.put("extensions_to_open", "");
      prefs.put("prompt_for_download", "false");
      options.setExperimentalOption("prefs", prefs);

      DesiredCapabilities cap = DesiredCapabilities.chrome();
      cap.setCapability("acceptSslCerts", false);
      cap.setCapability("chromeOptions", options);

      System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
      service = new ChromeDriverService.Builder().usingAnyFreePort().usingDriverExecutable(cd).withVerbose(false)
            .build();
      // The service must be running before the session is built, because the session connects to
      // the service's URL.
      service.start();
      driver = new RemoteWebDriver(service.getUrl(), cap);

      driver.switchTo().activeElement();
      driver.manage().window().setSize(new Dimension(800, 660));
      driver.manage().window().setPosition(new Point(0, 0));
      wait = new WebDriverWait(driver, params.getTempoLimite());
   }

   public void finalizar() {
      System.out.println("FIM!");
      if (driver != null) {
         driver.quit();
      }
      if (service != null && service.isRunning()) {
         service.stop();
      }
   }

   public void buscar() throws Exception {
   }
}
