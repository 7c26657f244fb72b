/*
 * Command-line entry point: it parses the arguments into Params and picks one NFeDriver subclass
 * by operation, and for LISTA also by state. It then runs that driver's buscar and always calls
 * finalizar afterwards, so the browser and driver service shut down even when the search throws.
 */
package br.com.jb.nfedriver;

import br.com.jb.nfedriver.ms.NFeDriverMS;
import br.com.jb.nfedriver.mt.NFeDriverMT;
import br.com.jb.nfedriver.rs.NFeDriverRS;
import br.com.jb.nfedriver.sc.NFeDownloadSC;
import br.com.jb.nfedriver.sc.NFeDriverSC;

public class JBNFeSef {

   public static void main(String[] args) throws Exception {
      Params params = new Params(args);

      NFeDriver nfe = null;
      switch (params.getOper()) {
         case STRIP:
            nfe = new NFeDriverStrip(params);
            try {
               nfe.buscar();
            } finally {
               nfe.finalizar();
            }
            break;
         case LISTA:
            switch (params.getUf()) {
               case SC:
                  nfe = new NFeDriverSC(params);
                  break;
               case RS:
                  nfe = new NFeDriverRS(params);
                  break;
               case MT:
                  nfe = new NFeDriverMT(params);
                  break;
               case MS:
                  nfe = new NFeDriverMS(params);
                  break;
               default:
                  break;
            }
            // Reached when the state has no driver here; validar already rejects a missing uf for
            // LISTA, so this covers any other UF value.
            if(nfe == null) {
               throw new Exception("UF não suportada.");
            }
            try {
               nfe.buscar();
            } finally {
               nfe.finalizar();
            }
            break;
         case DOWNLOADSC:
            nfe = new NFeDownloadSC(params);
            try {
               nfe.buscar();
            } finally {
               nfe.finalizar();
            }
            break;
         // Any other operation does nothing and the program exits normally.
         default:
            break;
      }


   }

}
