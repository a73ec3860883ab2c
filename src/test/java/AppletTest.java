/*
 * Drives the applet through Page.open against a one-line registry file and the install folder
 * under target/test-classes, and checks page callbacks in captured standard output. Signature
 * tests load a PKCS#12 key with readPK first, then check the JSON reply with BouncyCastle against
 * the matching certificate file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.*;
import java.nio.file.*;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.*;

import zalvodor.applet.zalvodor_2;

class AppletTest {

    static final byte[] DATA = "data".getBytes();

    static String dir = "target/test-classes/install";

    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static void registry(String key, String value) throws Exception {
        // Files.write truncates, so each call replaces the whole registry file; its path comes
        // from the REGISTRY environment variable.
        Files.write(Paths.get(System.getenv("REGISTRY")), ("HKLM\\Software\\" + key + " Install_Dir " + value + "\n").getBytes());
    }

    @BeforeEach
    void start() throws Exception {
        registry("Wow6432Node\\UACrypto", dir);
        System.setOut(new PrintStream(printed, true));
    }

    @Test
    void startFindsInstallFolderInEitherRegistryView() throws Exception {
        zalvodor_2 applet = Page.open();
        // callBackFunction is appletReady on the page, and a call without arguments prints as
        // appletReady[].
        assertTrue(printed.toString().startsWith("appletReady[]"));
        assertEquals(dir + "/certificates/ec.cer", applet.listCrt(null).get(0).getFileName());
        assertEquals(dir + "/rsa.p12", applet.getPKPath());
        registry("UACrypto", dir);
        assertEquals(dir + "/rsa.p12", Page.open().getPKPath());
        registry("UACrypto", "missing");
        assertNull(Page.open().getPKPath());
        registry("Other", dir);
        Page.open();
        assertTrue(printed.toString().contains("handleException[ERROR_READ_CONFIG]"));
    }

    @Test
    void readPkNeedsPasswordAndListedCertificate() {
        zalvodor_2 applet = Page.open();
        assertFalse(applet.readPK(dir + "/rsa.p12", "wrong"));
        assertTrue(printed.toString().contains("handleException[ERROR_READ_PK]"));
        assertTrue(applet.readPK(dir + "/rsa.p12", "secret"));
    }

    @Test
    void signIsDetached() throws Exception {
        zalvodor_2 applet = Page.open();
        // Signing with no key read gives null; verify checks against DATA, so this argument is
        // meant to be DATA in Base64.
        assertNull(applet.Sign("ZGF0YQ=="));
        applet.readPK(dir + "/rsa.p12", "secret");
        assertNull(verify(applet.Sign("ZGF0YQ=="), "rsa").getSignedContent());
    }

    @Test
    void signAttachHoldsData() throws Exception {
        zalvodor_2 applet = Page.open();
        applet.readPK(dir + "/ec.p12", "secret");
        assertArrayEquals(DATA, (byte[]) verify(applet.SignAttach("ZGF0YQ=="), "ec").getSignedContent().getContent());
    }

    static CMSSignedData verify(String json, String key) throws Exception {
        // Splitting on double quotes puts the first JSON string value at index 3 and the second at
        // 7, as {"a":"s","b":"x"} splits into {, a, :, s, ,, b, :, x, }; the reply must give the
        // serial first, then the signature.
        String[] answer = json.split("\"");
        byte[] sign = Base64.getDecoder().decode(answer[7]);
        // Supplying DATA as content makes the check also cover detached signatures, which carry
        // none.
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(DATA), sign).getSignerInfos().iterator().next();
        X509CertificateHolder crt = new X509CertificateHolder(Files.readAllBytes(Paths.get(dir + "/certificates/" + key + ".cer")));
        // toString(16) gives lowercase hex without leading zeros, which the reply's serial must
        // match.
        assertEquals(crt.getSerialNumber().toString(16), answer[3]);
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(crt)));
        // Re-parsed without external content, getSignedContent is null for a detached signature.
        return new CMSSignedData(sign);
    }

    @Test
    @Timeout(60)
    void openFileDialogReturnsPickedFile() throws Exception {
        zalvodor_2 applet = Page.open();
        Window[] windows = Window.getWindows();
        // The newest window is taken as the dialog that open() created.
        FileDialog dialog = (FileDialog) windows[windows.length - 1];
        for (String file : new String[] {null, "ec.p12"}) {
            // openFileDialog blocks until the modal dialog closes, so it runs on another thread.
            CompletableFuture<String> pick = CompletableFuture.supplyAsync(applet::openFileDialog);
            while (!dialog.isShowing()) {
                Thread.yield();
            }
            // a hide before show() enters its modal loop is lost
            while (!pick.isDone()) {
                EventQueue.invokeAndWait(() -> {
                    dialog.setDirectory(dir + "/");
                    dialog.setFile(file);
                    dialog.setVisible(false);
                });
            }
            assertEquals(file == null ? null : dir + "/" + file, pick.get());
        }
    }
}
