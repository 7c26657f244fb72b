/*
 * Runs the built jar in a separate java process with -ver and checks that its standard output is
 * exactly three lines: DorraVio, DorraVio and 1.0.
 */
package dorravio;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VersaoIT {

    @Test
    public void versaoDoJar() throws Exception {
        Process p = new ProcessBuilder("java", "-jar", "target/dorravio.jar", "-ver").start();
        List<String> linhas = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String l;
            while ((l = r.readLine()) != null) {
                linhas.add(l);
            }
        }
        p.waitFor();
        // Comparing the list's toString also fails on extra, missing or reordered lines.
        assertEquals("[DorraVio, DorraVio, 1.0]", linhas.toString());
    }
}
