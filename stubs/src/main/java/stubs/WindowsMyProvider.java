// Stand-in for the Windows certificate store (provider SunMSCAPI, KeyStore Windows-MY); see the README.
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows certificate store: a JCA provider named "SunMSCAPI" with the KeyStore type
 * "Windows-MY", read-only, over the PKCS12 file certificado.p12 in the folder named by the system
 * property stubs.dir. Like the Windows store, it asks no password.
 */
public class WindowsMyProvider extends Provider {

    private static final char[] SENHA_ARQUIVO = "dorravio".toCharArray();

    public WindowsMyProvider() {
        super("SunMSCAPI", "1.0", "Substituto do repositorio de certificados do Windows");
        put("KeyStore.Windows-MY", WindowsMy.class.getName());
    }

    public static class WindowsMy extends KeyStoreSpi {

        private final KeyStore ks;

        public WindowsMy() throws Exception {
            ks = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try (InputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/certificado.p12")) {
                ks.load(in, SENHA_ARQUIVO);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return ks.getKey(alias, SENHA_ARQUIVO);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chamar(() -> ks.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return chamar(() -> ks.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return chamar(() -> ks.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return chamar(ks::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chamar(() -> ks.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return chamar(ks::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return chamar(() -> ks.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return chamar(() -> ks.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return chamar(() -> ks.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        private interface Chamada<T> {
            T chamar() throws Exception;
        }

        private static <T> T chamar(Chamada<T> c) {
            try {
                return c.chamar();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
