package dorravio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Metodos que são utilizados por todos os provedores.
 */
public class UtilNf {

    /**
     * 
     * Converte o nó em string.
     * 
     * @param node node que será convertido
     * 
     * @return String com o XML do nó, sem a declaração XML
     */
    public static String nodeToString(Node node) {
        // The default transformer writes an XML declaration first. Only the text after its "?>" is
        // returned.
        try {
            //converte xmldocument para string com dados
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(node), new StreamResult(os));

            // Decoded as UTF-8, the default output encoding of the transformer.
            String retorno = new String(os.toByteArray(), StandardCharsets.UTF_8);

            return retorno.substring(retorno.indexOf("?>") + 2);
        } catch (TransformerException ex) {
            Logger.getLogger(UtilNf.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a TransformerException has been logged.
        return "";
    }

    /**
     * Converte String para XML
     * 
     * @param xml String a ser convertida
     * 
     * @return DOM
     */
    public static Document xmlToDOM(String xml) {
        // The factory is not namespace-aware by default, so getElementsByTagName on the result
        // matches literal tag names, prefix included.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // impede a resolução de entidades externas
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            Document doc = db.parse(is);

            return doc;
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            Logger.getLogger(UtilNf.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Parse errors are logged and give null. Callers that read the document straight away then
        // throw NullPointerException.
        return null;
    }

    /**
     * 
     * Salva uma String em um arquivo.
     * 
     * @param texto texto a ser salvo.
     * @param arquivo arquivo que será salvo.
     * 
     */
    public static void saveStringToFile(String texto, String arquivo) {
        // The file is overwritten if it exists. FileWriter uses the platform default charset, and
        // I/O errors are only logged.
        try {
            File retorno = new File(arquivo);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(retorno))) {
                writer.write(texto);
            }
        } catch (IOException ex) {
            Logger.getLogger(UtilNf.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Envia para o Webservice e fecha conexão.
     *
     * @param xml String contendo o XML assinado
     * @param url URL webservice
     * @param metodo metodo que será chamado.
     *
     * @return String contendo XML retorno
     */
    public static String requestWs(String xml, String url, String metodo) {
        // Unlike the Tecnosistemas variant, SOAPAction here is the full URL with metodo appended
        // and no separator.
        try {
            URL urlGo = new URL(url);
            System.out.println(urlGo);
            HttpURLConnection con = (HttpURLConnection) urlGo.openConnection();
            con.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", urlGo + metodo);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStream reqStream = con.getOutputStream();
            reqStream.write(xml.getBytes(StandardCharsets.UTF_8));
            reqStream.flush();

            StringBuilder xmlRetorno = new StringBuilder();

            InputStreamReader ir;

            if (con.getResponseCode() >= 400) {
                ir = new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8);
            } else {
                ir = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8);
            }

            BufferedReader retornoWs = new BufferedReader(ir);

            String line;

            while ((line = retornoWs.readLine()) != null) {
                xmlRetorno.append(line);
            }

            con.disconnect();
            return xmlRetorno.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Remove caracteres especiais.
     *
     * @param texto String que será normalizada
     *
     * @return String normalizada sem caracteres especiais.
     */
    public static String RemoverCaracterEspecial(String texto) {
        // NFD splits an accented letter into its base letter plus a combining mark, which the
        // regex then removes: "ção" becomes "cao". Characters with no ASCII base are dropped
        // entirely.
        texto = Normalizer.normalize(texto, Normalizer.Form.NFD);
        return texto.replaceAll("[^\\p{ASCII}]", "");
    }

}
