/*
 * Tests KbGuardJNILib as a password-entry session. Characters are pushed, popped and cleared, and
 * the encrypted result must depend on both the characters and the nonce. The root check is
 * compared with what the host really allows. A second test expects licences to be refused with
 * 1003, a public key to be accepted, and protocol sync to fail with 1005.
 */
package com.galtaria.secsuite.keyboardguard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class KbGuardJNILibTest {

    private static KbGuardJNILib session(String... chars) {
        // A null context, so the library is expected to work without one in these tests.
        KbGuardJNILib kb = new KbGuardJNILib(null, "password");
        for (String c : chars) {
            kb.pushPwdChar(c);
        }
        return kb;
    }

    /**
     * Opens, encrypts and disposes a separate session. Two calls with the same input must then
     * give equal strings, so encryption is expected to be deterministic for a given nonce and set
     * of characters.
     */
    private static String enc(String nonce, String... chars) throws Exception {
        KbGuardJNILib kb = session(chars);
        kb.setNonce(nonce);
        String result = kb.getEncResult();
        kb.dispose();
        return result;
    }

    @Test
    public void sessionKeepsCharactersAndEncryptsByNonce() throws Exception {
        KbGuardJNILib kb = session("a", "b", "1");
        assertEquals(3, kb.getLength());
        kb.popPwdChar();
        assertEquals(2, kb.getLength());
        kb.setPwdEidtextClear();
        assertEquals(0, kb.getLength());
        kb.dispose();
        assertEquals(enc("n1", "a", "b"), enc("n1", "a", "b"));
        assertNotEquals(enc("n1", "a", "b"), enc("n1", "a", "c"));
        assertNotEquals(enc("n1", "a", "b"), enc("n2", "a", "b"));
        // Expects the device info to start with the host JVM's os.name, as the test runs
        // off-device.
        assertTrue(kb.getDeviceInfo().startsWith(System.getProperty("os.name")));
        Process su;
        boolean root;
        // su -c "exit 0" exiting with 0 counts as root; a missing su binary throws and counts as
        // not root.
        try {
            su = new ProcessBuilder("su", "-c", "exit 0").start();
            root = su.waitFor() == 0;
        } catch (Exception e) {
            root = false;
        }
        assertEquals(root, KbGuardJNILib.isRoot());
    }

    @Test
    public void licenceIsAlwaysRefused() {
        KbGuardJNILib kb = session();
        assertFalse(kb.setLicense("any-licence"));
        assertFalse(kb.setLicense(""));
        // The code is that of the last refused call, the one with an empty licence.
        assertEquals("1003", kb.getLastErrorCode());
        assertTrue(kb.setpublicKeyDER("MIIBIjAN"));
        assertFalse(kb.syncKBProtocol(""));
        assertEquals("1005", kb.getLastErrorCode());
        kb.dispose();
    }
}
