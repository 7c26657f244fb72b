/*
 * Builds a multipart/form-data body in memory as parts are added and sends it in one POST. Each
 * setParameter appends a part opened by the boundary line. post then writes the buffered parts,
 * adds the closing boundary and returns the response stream, so parts must be added before post.
 */
package dorravio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Envia parametros e arquivos em um unico POST multipart/form-data.
 */
public class ClientHttpRequest {

    private final URL url;
    /**
     * The boundary is the fixed prefix followed by the current time in hex.
     */
    private final String boundary = "----DorraVio" + Long.toHexString(System.currentTimeMillis());
    /**
     * Every setParameter call writes into this buffer, and post sends it. Whole files are held
     * here, so memory grows with their size.
     */
    private final ByteArrayOutputStream corpo = new ByteArrayOutputStream();

    public ClientHttpRequest(URL url) {
        this.url = url;
    }

    /**
     * A text part is the boundary line, its header, a blank line, the UTF-8 value and CRLF. For
     * name a and value 1 the part is '--<boundary>', 'Content-Disposition: form-data; name="a"',
     * an empty line, then '1'.
     */
    public void setParameter(String nome, String valor) throws IOException {
        escreverCabecalho("Content-Disposition: form-data; name=\"" + nome + "\"\r\n\r\n");
        corpo.write(valor.getBytes(StandardCharsets.UTF_8));
        corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file is read whole and sent as application/octet-stream under its own file name.
     */
    public void setParameter(String nome, File arquivo) throws IOException {
        escreverCabecalho("Content-Disposition: form-data; name=\"" + nome + "\"; filename=\"" + arquivo.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        corpo.write(Files.readAllBytes(arquivo.toPath()));
        corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private void escreverCabecalho(String cabecalho) throws IOException {
        corpo.write(("--" + boundary + "\r\n" + cabecalho).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return a resposta do servidor
     */
    public InputStream post() throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = con.getOutputStream()) {
            corpo.writeTo(os);
            // The closing delimiter is the boundary with -- on both sides; it is written here, not
            // stored in corpo.
            os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here on an error status, so the caller gets an
        // exception instead of a body.
        return con.getInputStream();
    }
}
