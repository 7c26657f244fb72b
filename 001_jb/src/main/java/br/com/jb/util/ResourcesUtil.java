/*
 * Static helpers used by the drivers and the application. They copy the waiting page and its
 * images from the classpath into a profile folder, delete files and folders, and ask the user to
 * pick a file through Swing dialogs.
 */
package br.com.jb.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;

public class ResourcesUtil {

	public static void createTempProfile(String profile) throws FileNotFoundException,
			IOException {
		File tempProf = new File(profile);
		try {
			// Any failure, including a missing resource, is printed with its message and then
			// rethrown.
			FileUtils.copyInputStreamToFile(ResourcesUtil.class.getResourceAsStream("/aguardando.html"), new File(tempProf+"/aguardando.html"));
			FileUtils.copyInputStreamToFile(ResourcesUtil.class.getResourceAsStream("/superior.jpg"), new File(tempProf+"/superior.jpg"));
			FileUtils.copyInputStreamToFile(ResourcesUtil.class.getResourceAsStream("/esquerda.jpg"), new File(tempProf+"/esquerda.jpg"));
		} catch (Exception e) {
			System.out.println("Erro ao criar o ambiente de operação.\n"+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Deletes depth-first and waits one second after emptying each directory, so a tree with five
	 * directories takes at least five seconds; `deleteQuietly` hides failures.
	 */
	public static void delete(File f) throws IOException, InterruptedException {
		if(f.exists()){
			if(f.isDirectory()){
				for(File c : f.listFiles()){
					delete(c);
				}
				Thread.sleep(1000);
			}
			FileUtils.deleteQuietly(f);
		}
	}
	
	/**
	 * Returns at once, and the background thread waits a second, deletes the folder and then exits
	 * the whole JVM even if deletion failed.
	 */
	public static void deletarPasta(final String caminho) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace(System.err);
				}
				File pasta = new File(caminho);
				if(pasta.isDirectory()){
					try {
						FileUtils.deleteDirectory(pasta);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				System.exit(0);
			}
		}).start();
	}

	public static File findFile(){
		return findFile(null);
	}
	
	/**
	 * If the user selects a directory, the first child accepted by the filter is returned, or the
	 * directory itself if none is accepted; cancelling returns null.
	 */
	public static File findFile(FileFilter filter){
		JOptionPane.showMessageDialog(null, "Não foi possível localizar o arquivo baixado.\nPor favor, clique OK e depois selecione o arquivo que acabou de ser baixado para continuar a importação.");
		JFileChooser f = new JFileChooser();
		if(filter != null){
			f.setFileFilter(filter);
		}
		f.showOpenDialog(null);
		if(f.getSelectedFile() != null && f.getSelectedFile().isDirectory()){
			for(File ff : f.getSelectedFile().listFiles()){
				if(filter.accept(ff)){
					return ff;
				}
			}
		}
		return f.getSelectedFile();
	}

}
