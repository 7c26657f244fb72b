/*
 * Command-line entry point that picks a provider implementation of NfseBase from the "prov:"
 * argument, lets it parse the remaining arguments, then runs it while an indeterminate progress
 * window is on screen. The chosen provider is kept in static fields that loadParams fills and main
 * then uses, so loadParams must succeed before run is called. The process ends with exit status 0
 * on each path that main takes.
 */
package dorravio;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import dorravio.nfse.NfseBase;
import dorravio.nfse.betha.NfseBetha;
import dorravio.nfse.digifred.NfseDigifred;
import dorravio.nfse.equiplano.NfseEquiplano;
import dorravio.nfse.infisc.NfseInfisc;
import dorravio.nfse.ipm.NfseIpm;
import dorravio.nfse.tecnosistemas.NfseTecnosistemas;
import dorravio.util.Provedor;

public class DorraVio {

    private static Provedor provedor;
    private static NfseBase nfse;

    private static JFrame progressBarFrame;

    public static void main(String[] args) {

        // A lone "-ver" argument prints the manifest vendor, title and version of the package and
        // exits before any provider is loaded; entries missing from the manifest print as null.
        if ((args.length == 1) && ("-ver".equals(args[0]))) {
            Package p = DorraVio.class.getPackage();
            System.out.println(p.getImplementationVendor());
            System.out.println(p.getImplementationTitle());
            System.out.println(p.getImplementationVersion());
            System.exit(0);
        }

        // Parameter errors are already printed by loadParams, so the process simply exits, still
        // with status 0.
        if (!loadParams(args)) {
            System.exit(0);
        }

        showProgressBar();
        nfse.run();
        hideProgressBar();

        // Explicit exit ends the process even if Swing threads started by the progress window are
        // still alive.
        System.exit(0);
    }

    private static boolean loadParams(String[] args) {
        // Upper-casing lets "prov:betha" match the BETHA constant; valueOf runs only after
        // isValidItem accepts the name, and a missing argument arrives here as an empty string.
        String pr = NfseBase.findParam(args, "prov:").toUpperCase();
        if (!Provedor.isValidItem(pr)) {
            System.out.println("Parametro 'prov:' nao encontrado ou invalido.\n");
            return false;
        }
        provedor = Provedor.valueOf(pr);
        
        switch (provedor) {
            case BETHA:
                nfse = new NfseBetha();
                break;
            case IPM:
                nfse = new NfseIpm();
                break;
            case EQUIPLANO:
                nfse = new NfseEquiplano();
                break;
            case TECNOSISTEMAS:
                nfse = new NfseTecnosistemas();
                break;
            case DIGIFRED:
                nfse = new NfseDigifred();
                break;
            case INFISC:
                nfse = new NfseInfisc();
                break;
        }
        if (nfse == null) {
            System.out.println("Erro ao criar a instancia da classe da NFSe.");
        }
        // The provider parses its own arguments and collects messages in its error buffer, which
        // is printed here as one block.
        if (!nfse.loadParams(args)) {
            System.out.println(nfse.getErros().toString());
            return false;
        }
        
        return true;
    }

    private static void showProgressBar() {
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);

        progressBarFrame = new JFrame("Aguarde");
        // Disabled so the user cannot interact with the window while the provider runs.
        progressBarFrame.setEnabled(false);
        progressBarFrame.setResizable(false);
        // The position given here is replaced by setLocation below; only the 200 by 50 size is
        // kept.
        progressBarFrame.setBounds(200, 200, 200, 50);
        progressBarFrame.add(pb);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        
        int w = progressBarFrame.getSize().width;
        int h = progressBarFrame.getSize().height;

        // Centres the frame: on a 1920 by 1080 screen, x = (1920 - 200) / 2 = 860 and y = (1080 -
        // 50) / 2 = 515.
        int x = (dim.width - w) / 2;
        int y = (dim.height - h) / 2;

        progressBarFrame.setLocation(x, y);
        progressBarFrame.setVisible(true);
    }

    private static void hideProgressBar() {
        if (progressBarFrame != null) {
            progressBarFrame.removeAll();
            progressBarFrame.setVisible(false);
            progressBarFrame = null;
        }
    }

}
