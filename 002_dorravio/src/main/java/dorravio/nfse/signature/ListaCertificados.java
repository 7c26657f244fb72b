/*
 * Reads the certificates in the Windows user store through the SunMSCAPI provider and keeps those
 * the ICP-Brasil helper doesn't report as final. Their aliases are offered in a Swing combo box.
 * The constructor loads the list first, then builds the combo from it and preselects the alias
 * remembered in a properties file. getCertificadoMemorizado and memorizarCertificado read and
 * write that file's cert key. Callers take the chosen alias and the loaded KeyStore through
 * getComboCert and getKs.
 */
package dorravio.nfse.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ListaCertificados {

    private static final long serialVersionUID = 1L;
    /**
     * This is a relative path, so the properties file is resolved against the process working
     * directory.
     */
    private static String FILECERTMEMORIZADO = "DorraVio.props";
    private JComboBox comboCert;
    private KeyStore ks;
    private HashMap<String, CertificateDetail> certificateDetail;
    /**
     * This placeholder model is kept when the store can't be loaded. A successful load replaces it
     * with a list whose placeholder text differs.
     */
    String[] certificadoModel = {"-- Escolha um certificado --"};

    public ListaCertificados() {
        // This call must run before the combo is built, because the combo model is taken from
        // certificadoModel and this call fills it.
        this.getCertificateList();
        comboCert = new JComboBox();
        comboCert.setModel(new DefaultComboBoxModel(this.certificadoModel));
        comboCert.setBounds(6, 547, 328, 20);
        String memCert = getCertificadoMemorizado();
        comboCert.setSelectedItem(memCert);
    }

    /**
     * Busca Lista de Certificados
     */
    private void getCertificateList() {
        try {
            ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // A Windows store is loaded with no stream and no password, hence the two null
            // arguments.
            ks.load(null, null);

            // An existing map is reused, so a repeated call would add to earlier entries rather
            // than clear them.
            if (this.certificateDetail == null) {
                certificateDetail = new HashMap<String, CertificateDetail>();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            IcpBrasilUtils icpBrasil = new IcpBrasilUtils();
            for (Enumeration<String> enumKs = ks.aliases(); enumKs.hasMoreElements();) {
                final String alias = enumKs.nextElement();

                final X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
                if (!icpBrasil.isFinalCertificate(certificate)) {
                    String name = icpBrasil.getNome(certificate.getSubjectX500Principal());
                    // Entries are keyed by subject name, so two certificates with the same name
                    // keep only the alias seen last.
                    certificateDetail.put(name,
                            new CertificateDetail(alias, name, icpBrasil.getNome(certificate.getIssuerX500Principal()),
                            sdf.format(certificate.getNotAfter()),
                            icpBrasil.getEntidadeCertificadora(certificate.getIssuerX500Principal()), certificate));
                }
            }

            int ind = 1;
            // The array has one more slot than the map, for the placeholder at index 0. For
            // example, three certificates give four elements, with aliases at 1 to 3 in HashMap
            // iteration order.
            String modelo[] = new String[this.certificateDetail.size() + 1];
            modelo[0] = "-- Escolha um certificado digital --";
            for (Map.Entry<String, CertificateDetail> itens : this.certificateDetail.entrySet()) {
                // The enclosing class can read the nested class's private alias field directly.
                modelo[ind] = itens.getValue().alias;
                ind++;
            }
            this.certificadoModel = modelo;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | NoSuchProviderException ex) {
            // On any failure the error is logged and the default one-entry model stays in place.
            Logger.getLogger(ListaCertificados.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public String getCertificadoMemorizado() {
        Properties props = new Properties();
        File file = new File(FILECERTMEMORIZADO);
        try {
            // Força a criação do arquivo
            if (!file.exists()) {
                // Creating an empty file lets the read below succeed on first use. The missing key
                // then yields "".
                file.createNewFile();
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            String cert = props.getProperty("cert", "");
            return cert;
        } catch (IOException ex) {
            Logger.getLogger(ListaCertificados.class.getName()).log(Level.SEVERE, null, ex);
            // Callers get "" both when nothing is stored and when reading fails.
            return "";
        }
    }

    public void memorizarCertificado(Boolean memorizar) {
        Properties props = new Properties();
        File file = new File(FILECERTMEMORIZADO);
        try {
            // Força a criação do arquivo
            if (!file.exists()) {
                file.createNewFile();
            }
            // Existing properties are loaded first, so rewriting the file keeps any keys other
            // than cert.
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }

            // memorizar is unboxed here, so a null argument throws NullPointerException, which the
            // IOException handler does not catch.
            if (memorizar) {
                // The selected item is stored as text: an alias, or the placeholder text if
                // nothing was chosen.
                props.setProperty("cert", comboCert.getModel().getSelectedItem().toString());
            } else {
                props.setProperty("cert", "");
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, null);
            }
        } catch (IOException ex) {
            Logger.getLogger(ListaCertificados.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Classe que armazena os Certificados
     */
    public static class CertificateDetail {

        private String alias;
        private X509Certificate certificate;
        private String emitidoPara;
        private String emitidoPor;
        private String entidade;
        private String valididoAte;

        /**
         * The parameter order is alias, emitidoPara, emitidoPor, valididoAte, entidade,
         * certificate, which differs from the field order. valididoAte arrives as preformatted
         * dd/MM/yyyy HH:mm:ss text.
         */
        public CertificateDetail(String alias, String emitidoPara, String emitidoPor, String valididoAte,
                String entidade, X509Certificate certificate) {
            super();
            this.alias = alias;
            this.emitidoPara = emitidoPara;
            this.emitidoPor = emitidoPor;
            this.valididoAte = valididoAte;
            this.entidade = entidade;
            this.certificate = certificate;
        }
    }

    public HashMap<String, CertificateDetail> getCertificateDetail() {
        // The live map is returned, so changes made by a caller affect this object.
        return certificateDetail;
    }

    public JComboBox getComboCert() {
        return comboCert;
    }

    public KeyStore getKs() {
        return ks;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

}
