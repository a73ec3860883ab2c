/*
 * Exposes a browser applet that lets page JavaScript read a private key and make Base64 signatures
 * through a native crypto library. init links the applet to the page window and creates a file
 * dialog. start then loads the native library, finds the install directory in the Windows
 * registry, and loads the configuration and the certificate list from that directory. readPK must
 * succeed before Sign or SignAttach, because it stores the key and the name of the certificate
 * file that pairs with it; until then both signing calls return null. Errors go to the page as
 * short codes through its handleException function instead of being thrown.
 */
package zalvodor.applet;

import java.applet.Applet;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

import ua.crypto.CertInfo;
import ua.crypto.Configuration;
import ua.crypto.JniLibrary;
import ua.crypto.KeyPair;
import ua.crypto.ListCrtEntity;
import ua.crypto.PrivateKey;
import ua.crypto.ZalvoDorUtil;

import org.apache.commons.codec.binary.Base64;

public class zalvodor_2 extends Applet {

    /**
     * Loaded in start from the install directory; stays null if the directory is not found or
     * loading throws, and getPKPath then returns null.
     */
    private Configuration configuration = null;

    private String InstDir = null;

    /**
     * Certificates that readPK tries against a key; it stays empty when start fails, so every
     * readPK call then fails.
     */
    private ArrayList<ListCrtEntity> ListCrt = new ArrayList<ListCrtEntity>();

    private FileDialog dialog = null;

    public JniLibrary jniLib;

    private JSObject jsObject = null;

    private String callBackFunction = null;

    private ZalvoDorUtil Util = null;

    /**
     * Set by readPK and cleared again when no certificate matches; Sign and SignAttach do nothing
     * without it.
     */
    private PrivateKey pk = null;

    /**
     * Name of the certificate file that verified against pk; both signing calls read it again each
     * time.
     */
    private String CrtFileName = null;
    private CertInfo CrtInfo;

    @Override
    public void init() {

        callBackFunction = getParameter("callBackFunction");

        // handleError and the page callback both go through this window object, so it must exist
        // before start runs.
        jsObject = JSObject.getWindow(this);

        Frame parentFrame = new Frame();

        dialog = new FileDialog(parentFrame, "Зчитування приватного ключа");
    }

    /**
     * Passes a short code such as ERROR_READ_PK to the page's handleException JavaScript function.
     */
    private void handleError(String ERROR_MSG) {

        jsObject.call("handleException", ERROR_MSG);
    }

    @Override
    public void start() {
        try {

            jniLib = new JniLibrary();

            if (callBackFunction != null && !callBackFunction.equals("none")) {
                // The page callback runs before the library load is checked, so the page can get
                // the callback and then an ERROR_LOAD_ZALVODOR_LIB report.
                jsObject.call(callBackFunction);
            }

            jniLib.isLoaded();

            if (!jniLib.isLoaded()) {
                handleError("ERROR_LOAD_ZALVODOR_LIB");
            }

        } catch (Exception ex) {
            handleError(ex.getClass().getSimpleName());
        }

        InstDir = readInsPath();

        System.out.println("INSTALL DIR " + InstDir);

        // readInsPath returns an empty string on every failure path, and that is the only signal
        // checked here.
        if (InstDir.isEmpty()) {
            handleError("ERROR_READ_CONFIG");
        } else {
            try {
                Util = new ZalvoDorUtil(InstDir, jniLib);

                configuration = Util.getConfig();

                ListCrt = (ArrayList<ListCrtEntity>) Util.getCrtList();
            } catch (Exception ex) {
                handleError(ex.getClass().getSimpleName());
            }
        }

    }

    @Override
    public void destroy() {
    }

    public String openFileDialog() {

        // An AWT FileDialog is modal, so this blocks until the user picks a file or cancels;
        // getFile is null on cancel.
        dialog.show();
        return dialog.getFile() == null ? null : (dialog.getDirectory() + dialog.getFile());
    }

    public String getPKPath() {
        // An empty configured path is treated the same as having no configuration.
        if (configuration == null || configuration.getPrivateKey().equals("")) {
            return null;
        } else {
            return configuration.getPrivateKey();
        }
    }

    public String Sign(String json) {

        byte[] sign = null;

        if (pk != null) {

            // The certificate bytes are read again from CrtFileName, so the key pair matches the
            // certificate that readPK verified.
            byte[] CrtBIN = jniLib.readFile(CrtFileName);

            CertInfo CrtInfo = jniLib.certLoad(CrtBIN);

            try {
                // The argument is Base64 text, and the decoded bytes are what gets signed; the
                // detached signature does not contain them.
                sign = jniLib.signDetach(Base64.decodeBase64(json), new KeyPair(CrtBIN, pk), null);
            } catch (Exception ex) {
                Logger.getLogger(JniLibrary.class.getName()).log(Level.SEVERE, null, ex);
            }

            long err = 0;

            // The native return code is used only when one is available; otherwise err stays 0 and
            // only a null signature stops the result.
            if (jniLib.hasReturnCode()) {
                err = jniLib.getReturnCode();
            }

            if (sign == null) {
                handleError("ERROR_SIGN_DEATACH");
            }

            // The result has the form {"crt":"<serial>", "sign":"<Base64 signature>"}.
            String ret = "{\"crt\":\"" + CrtInfo.getSerialNumber() + "\", \"sign\":\"" + Base64.encodeBase64String(sign) + "\"}";

            if (err == 0 && sign != null) {
                return ret;
            }
        }
        return null;
    }

    public ArrayList<ListCrtEntity> listCrt(String dir) {

        return ListCrt;
    }

    public String SignAttach(String json) {

        byte[] sign = null;

        if (pk != null) {

            byte[] CrtBIN = jniLib.readFile(CrtFileName);

            CertInfo CrtInfo = jniLib.certLoad(CrtBIN);

            try {
                // Same flow as Sign, but the attached signature contains the signed data.
                sign = jniLib.signAttach(Base64.decodeBase64(json), new KeyPair(CrtBIN, pk), null);
            } catch (Exception ex) {
                Logger.getLogger(JniLibrary.class.getName()).log(Level.SEVERE, null, ex);
            }

            long err = 0;

            if (jniLib.hasReturnCode()) {
                err = jniLib.getReturnCode();
            }

            Logger.getLogger(JniLibrary.class.getName()).log(Level.SEVERE, null, err);

            if (sign == null) {
                handleError("ERROR_SIGN_ATTACH");
            }

            String ret = "{\"crt\":\"" + CrtInfo.getSerialNumber() + "\", \"sign\":\"" + Base64.encodeBase64String(sign) + "\"}";

            if (err == 0 && sign != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Loads the key file with the password and tries it against each listed certificate in order;
     * the first certificate whose pair check leaves return code 0 becomes CrtFileName, and the
     * method returns true at once.
     */
    public boolean readPK(String pkPath, String password) {
        
        byte[] pkBIN;
        
        pkBIN = jniLib.readFile(pkPath);

        pk = new PrivateKey(pkBIN, password, null, null);
        
        long last_err = 100;
        for (ListCrtEntity crt : ListCrt) {
            System.out.println("crt.getFileName() " + crt.getFileName());
            byte[] crtBIN = jniLib.readFile(crt.getFileName());
            long err = 101;
            
            try{
                // A thrown verification error is only printed; the decision rests on the return
                // code below.
                jniLib.keyPairVerify(new KeyPair(crtBIN,pk));
            }
            catch (Exception E){
                System.out.println("E " + E);
            }
            
            if (jniLib.hasReturnCode()) {
                err = jniLib.getReturnCode();
                if(err == 0){
                    CrtFileName = crt.getFileName();
                    return true;
                }
                last_err = err;
            }else{
                System.out.println("NULL return code");
            }
            
            // After each certificate that does not match, the configured key path is cleared, so
            // getPKPath returns null afterwards.
            configuration.setPrivateKey("");
            
        }

        // With no match, the key is dropped, so Sign and SignAttach keep returning null.
        pk = null;
        handleError("ERROR_READ_PK");

        return false;
    }

    // Reads the install directory from the registry, trying the 32-bit view first
    private String readInsPath() {

        Process process = null;
        try {
            // The 32-bit registry view is queried first; its output is split on the value type
            // marker and the last piece is taken as the path.
            process = Runtime.getRuntime().exec("reg query HKLM\\Software\\Wow6432Node\\UACrypto /v Install_Dir");
        } catch (IOException ex) {
            handleError(ex.getClass().getSimpleName() + "\n" + ex.getStackTrace());
            return "";
        }

        StreamReader reader = new StreamReader(process.getInputStream());

        reader.start();
        try {
            process.waitFor();
            reader.join();
        } catch (InterruptedException ex) {
            handleError(ex.getClass().getSimpleName() + "\n" + ex.getStackTrace());
        }

        String[] fields = reader.getResult().split("REG_SZ");

        // Empty output splits to a single empty string, which triggers the fallback query of the
        // native registry view.
        if (fields[fields.length - 1].equals("")) {

            Process process2 = null;
            try {
                process2 = Runtime.getRuntime().exec("reg query HKLM\\Software\\UACrypto /v Install_Dir");
            } catch (IOException ex) {
                handleError(ex.getClass().getSimpleName() + "\n" + ex.getStackTrace());
                return "";
            }

            StreamReader reader2 = new StreamReader(process2.getInputStream());

            reader2.start();
            try {
                process2.waitFor();
                reader2.join();
            } catch (InterruptedException ex) {
                handleError(ex.getClass().getSimpleName() + "\n" + ex.getStackTrace());
            }

            String[] fields2 = reader2.getResult().split("REG_SZ");

            if (fields2[fields2.length - 1].equals("")) {
                return "";
            }
            return fields2[fields2.length - 1].replaceAll("\n|\r\n", "").trim();

        } else {
            // Example: output ending in REG_SZ    C:\X\r\n leaves the last piece "    C:\X\r\n",
            // which loses its line breaks and spaces and becomes C:\X.
            return fields[fields.length - 1].replaceAll("\n|\r\n", "").trim();
        }

    }

    private byte[] readFile(String filePath) {

        byte CrtByte[] = null;

        // The array size comes from available() on the open stream; if opening fails, the method
        // returns null.
        try (FileInputStream f = new FileInputStream(filePath)) {

            int l = f.available();

            CrtByte = new byte[l];

            if (f.read(CrtByte) != l) {

            }
        } catch (IOException ex) {

        }

        return CrtByte;
    }

}
