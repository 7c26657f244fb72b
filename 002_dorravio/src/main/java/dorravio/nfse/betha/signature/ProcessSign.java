/*
 * Signs NFS-e XML with an enveloped XML signature, using RSA-SHA1 and a SHA-1 digest, with the key
 * and certificate taken from a KeyStore. Each public method only chooses which element to sign and
 * delegates to assinar. assinar parses the text, registers the element's id attribute, builds the
 * Reference and SignedInfo, and appends the Signature to the element's parent before serializing
 * the document. Subclasses change tagRps or override a public method to sign another element or
 * the whole document.
 */
package dorravio.nfse.betha.signature;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import dorravio.util.UtilNf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Assinatura digital (XMLDSig envelopada, RSA-SHA1) dos XML da NFS-e Betha.
 */
public class ProcessSign {

    /**
     * Element name signed by assinarRps; a subclass may set another in its constructor.
     */
    protected String tagRps = "InfRps";

    public String assinarRps(String xml, KeyStore ks, String alias, String senha, String id) throws Exception {
        return assinar(xml, ks, alias, senha, tagRps);
    }

    public String assinarLote(String xml, KeyStore ks, String alias, String senha, String idLote, String uri) throws Exception {
        return assinar(xml, ks, alias, senha, "LoteRps");
    }

    public String assinarPedidoCancelamento(String xml, KeyStore ks, String alias, String senha, String id, String uri) throws Exception {
        return assinar(xml, ks, alias, senha, "InfPedidoCancelamento");
    }

    /**
     * Assina o elemento 'tag' pelo seu atributo id (ou Id), colocando a assinatura no elemento pai.
     * Sem 'tag', assina o documento inteiro.
     *
     * @return o XML assinado, sem a declaração XML
     */
    protected String assinar(String xml, KeyStore ks, String alias, String senha, String tag) throws Exception {
        // Namespace awareness lets getElementsByTagNameNS below match the tag by local name.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        Element pai = doc.getDocumentElement();
        // With a null tag the URI stays empty, and the enveloped transform then signs the whole
        // document.
        String uri = "";
        if (tag != null) {
            // '*' matches the tag in any namespace, and only the first occurrence is signed. If
            // there is none, item(0) is null and the next line throws NullPointerException.
            Element assinado = (Element) doc.getElementsByTagNameNS("*", tag).item(0);
            // Id wins when both attributes exist. If neither exists, setIdAttribute on the next
            // line throws a DOMException.
            String atributoId = assinado.hasAttribute("Id") ? "Id" : "id";
            // Registering the attribute as an ID lets the signer resolve '#value' to this element
            // when it dereferences the Reference.
            assinado.setIdAttribute(atributoId, true);
            uri = "#" + assinado.getAttribute(atributoId);
            // The Signature goes into the parent, so it sits beside the signed element rather than
            // inside it.
            pai = (Element) assinado.getParentNode();
        }

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform first drops the Signature from what is digested; inclusive
        // canonicalization then runs.
        List<Transform> transforms = Arrays.asList(
                fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        Reference ref = fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));

        // The certificate goes into KeyInfo as X509Data, so the receiver can check the signature
        // against it.
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
        // The private key is read under the same alias, with the password as a char array.
        PrivateKey key = (PrivateKey) ks.getKey(alias, senha.toCharArray());

        // The DOMSignContext with pai as parent makes the signature append itself as pai's last
        // child.
        fac.newXMLSignature(si, ki).sign(new DOMSignContext(key, pai));
        return UtilNf.nodeToString(doc);
    }
}
