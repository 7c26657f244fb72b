package dorravio.nfse.signature;

import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Leitura dos dados dos certificados ICP-Brasil.
 */
public class IcpBrasilUtils {

    /**
     * @return true quando o certificado e de uma autoridade certificadora
     */
    public boolean isFinalCertificate(X509Certificate certificate) {
        // getBasicConstraints returns -1 unless the certificate has the CA basic constraint.
        return certificate.getBasicConstraints() != -1;
    }

    /**
     * @return o nome comum (CN)
     */
    public String getNome(X500Principal principal) {
        return getCampo(principal, "CN");
    }

    /**
     * @return a organizacao (O)
     */
    public String getEntidadeCertificadora(X500Principal principal) {
        return getCampo(principal, "O");
    }

    private String getCampo(X500Principal principal, String campo) {
        try {
            // The first RDN of that type, in LdapName order, wins. The type is compared without
            // regard to case.
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(campo)) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException ex) {
            // An unparseable name yields "", the same as a missing field.
            ex.printStackTrace();
        }
        return "";
    }
}
