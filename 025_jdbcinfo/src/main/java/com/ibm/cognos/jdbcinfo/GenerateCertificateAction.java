/*
 * Builds client TLS credentials that trust a server certificate read from a PEM file, then writes
 * the client certificate as PEM and the serialized credentials to two files; neither the driver
 * nor a connection is used.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.crypto.tunnel.utils.Certificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

public class GenerateCertificateAction extends Action {
    public GenerateCertificateAction() {
        numParameters = 2;
        usage = "< file name for server pem> <output files name>";
        // Priority 20 places it ahead of actions left at the default priority of 0.
        priority = 20;
    }
    public void go(App app) throws Exception {
        X509Certificate clientRootCa = null;
        // Load the server certificate
        System.out.println("loading server certificate file from: " + parameters[0]);

        //Creating TLS Credentials Factory for mutual authentication
        ClientTlsCredentials mutualAuthClientTlsCredentials = ClientTlsCredentials
        .newClientTlsCredentials();

        X509Certificate tunnelDestinationRootCertificate = Certificates
          .x509CertificateFromPem(new FileInputStream(parameters[0]));
          mutualAuthClientTlsCredentials
                .addTrustedCertificate(tunnelDestinationRootCertificate);

        // The first element of the client's own certificate chain is what gets written to the .pem
        // file.
        clientRootCa = mutualAuthClientTlsCredentials.certificateChain()[0];
        // checkValidity throws for an expired or not-yet-valid server certificate; since this
        // comes before any file is created, such a certificate produces no output.
        tunnelDestinationRootCertificate.checkValidity();
        // get the pem encoded certificate data
        byte[] clientRootCaAsBytes = Certificates.pemEncodedCertificateContent(clientRootCa);
        File file = new File(parameters[1] + ".pem");
        // createNewFile returns false for an existing file, so an existing <name>.pem is left
        // untouched without error; write errors are printed, not rethrown.
        if (file.createNewFile()){
        try (FileOutputStream fos = new FileOutputStream (file)) {
            fos.write(clientRootCaAsBytes);
           } catch(Exception e){
              System.out.println("File not found" + e);
           }
        }
          file = new File(parameters[1] + ".bin");
          // The same rule applies to <name>.bin.
          if (file.createNewFile()){
            try (FileOutputStream fos = new FileOutputStream (file)) {
            mutualAuthClientTlsCredentials.serialize(fos);
           } catch(Exception e){
              System.out.println("File not found" + e);
           }
          }
    }
}
